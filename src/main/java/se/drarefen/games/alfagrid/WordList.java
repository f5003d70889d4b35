/*
 * Returns the word at an entry's index in the held list, or null for an index out of range or an
 * empty word.
 */
package se.drarefen.games.alfagrid;

import java.util.ArrayList;

public final class WordList
{
	protected final ArrayList<String> words;

	public WordList( ArrayList<String> words )
	{
		this.words = words;
	}

	public final String wordAt( WordEntry w )
	{
		int position = w.index;
		if (position >=0 && position < words.size())
		{
			final String s = words.get( position );
			return s.length() > 0 ? s : null;
		}
		return null;
	}
}
