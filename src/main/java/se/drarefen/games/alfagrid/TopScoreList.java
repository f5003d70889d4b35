package se.drarefen.games.alfagrid;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({"JavaDoc"})
public final class TopScoreList
{

	protected final int capacity;
	protected final ArrayList<TimedValue> values = new ArrayList<TimedValue>();

	// Keeps at most 5 values.
	public TopScoreList()
	{
		this.capacity = 5;
	}


	/**
	 *
	 * @param val - new value to add
	 * @return index of insert, -1 if no insert
	 */
	public final int insertSorted( TimedValue val )
	{
		for (int index = 0; index < values.size(); ++index)
		{
			TimedValue item = values.get( index );
			// Sorted by elapsed descending; an equal value goes after existing ones. [9,7,4] plus
			// 7 gives index 2 and [9,7,7,4].
			if (item.elapsed < val.elapsed)
			{
				 // Insert it here
				 if (values.size() >= capacity)
				 {
					 // remove last to avoid copy
					 values.remove( values.size() - 1 );
				 }
				values.add( index, val );
				return index;
			}
		}
		if (values.size() < capacity)
		{
			values.add( val );
			return values.size() - 1;
		}
		return -1;
	}

	public final ArrayList<TimedValue> getItems()
	{
		return values;
	}

	public final void load( InputStream stream ) throws IOException, ClassNotFoundException
	{
	    values.clear();
		final ObjectInputStream in = new ObjectInputStream( stream );
		// This first int is the version that save writes (1); when it is 0 or less nothing more is
		// read and the list stays empty.
		final int version = in.readInt();
		if (version > 0)
		{
			final int numberValues = in.readInt();
			for (int index = 0; index < numberValues; ++index)
				values.add( (TimedValue)in.readObject() );
		}
	}

	// Format: int version, int size, then each value serialized; load reads the same order.
	public final void save( OutputStream stream ) throws IOException
	{
		final ObjectOutputStream out = new ObjectOutputStream( stream );
		final int version = 1;
		out.writeInt( version ); // version
		out.writeInt( values.size() );
		Iterator<TimedValue> iter = values.iterator();
		while (iter.hasNext())
		{
			TimedValue value = iter.next();
			out.writeObject( value );
		}
		// The caller closes only its own stream, so the object stream's buffer is flushed here.
		out.flush();
	}
}
