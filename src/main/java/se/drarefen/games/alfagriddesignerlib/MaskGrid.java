package se.drarefen.games.alfagriddesignerlib;

import java.util.Arrays;

import se.drarefen.games.alfagrid.GameBoard;
import se.drarefen.games.alfagrid.WordGrid;

/**
 * A grid holding a mask of set and unset cells, edited by touching and dragging.
 */
final public class MaskGrid extends WordGrid
{
	/** Mask value per cell, -1 for set, 0 for unset. */
	protected final byte[] cells = new byte[cellCount];
	
	/**
	 * Constructor.
	 * @param width Width in cells
	 * @param height Height in cells
	 * @param bitString As returned by toBitString(), can be null
	 * @param trueWidth Width of the rows in bitString
	 */
	public MaskGrid(int width, int height, String bitString, int trueWidth)
	{
		super(width, height, null, true, true, true, false, false); //no words
		if (bitString != null)
		{
			// lastPos counts cells and rowPos counts characters. Whitespace is skipped, so the
			// newline-terminated rows of toBitString() parse back.
			int lastPos = 0;
			int rowPos = 0;
			for (int y = 0; y < this.height; y++)
			{
				for (int x = 0; x < this.width; x++)
				{
					// Columns beyond trueWidth stay unset. A bitString that is too short also
					// leaves the remaining cells unset.
					if (x < trueWidth)
					{
						while (rowPos < bitString.length() && Character.isWhitespace(bitString.charAt(rowPos)))
							rowPos++;
						if (rowPos < bitString.length())
						{
							cells[lastPos] = bitString.charAt(rowPos++) == '0'? 0: (byte) -1; //any character but '0' sets the cell
						}
					}
					lastPos++;
				}
				// Rows wider than the grid are cut. For example, with trueWidth 5 and width 3, two
				// characters are skipped after each row.
				if (this.width < trueWidth)
					rowPos += trueWidth - this.width;
			}
		}
		else
		{
			// Without a bit string, every cell starts set.
			Arrays.fill(cells, (byte) -1);
		}
	}
	
	/**
	 * pos[2] is the linear cell index. Invalid positions are ignored.
	 */
	final private void markCell(int pos[], byte val)
	{
		if (isValidCell(pos))
		{
			cells[pos[2]] = val;
		}
	}
	
	@Override
	final public char letterAt(int tPos)
	{
		return '_';
	}
	
	@Override
	final public void setListener(GameBoard.GameBoardListener listener)
	{
	}
	
	@Override
	final public void readScore(int[] pos)
	{
	}
	
	@Override
	final public int findWord(int action, int x, int y, int current[])
	{
		int result = 1;
		switch (action)
		{
			case 0: //begin drag
				if (beginDrag(x, y) != 0)
					result = 2;
				break;
			case 1: //end drag
			{
				int pos[] = newPosition(x, y);
				if (hasSelection())
				{
					int origin[] = cursor; //Drag start point
					int current2[] = copyPosition(origin); //Walks from the drag start towards pos
					// The start cell's value is inverted and applied to every cell along the drag.
					// An invalid start cell sets cells.
					byte val = -1;
					if (isValidCell(current2))
					{
						if (cells[current2[2]] != 0)
							val = 0;
						else
							val = -1;
					}
					if (sameCell(origin, pos))
						markCell(current2, val);
					else
					while (true)
					{
						boolean move = false;
						// Stepping stops once current2 passes pos on each axis that the direction
						// moves along. Unknown directions mark nothing.
						switch ((byte) direction)
						{
							case 16: move = current2[0] >= pos[0] && current2[1] <= pos[1]; break;
							case 1: move = current2[0] <= pos[0] && current2[1] >= pos[1]; break;
							case 64: move = current2[0] >= pos[0] && current2[1] >= pos[1]; break;
							case 4: move = current2[0] <= pos[0] && current2[1] <= pos[1]; break;
							case -128: move = current2[1] >= pos[1]; break;
							case 8: move = current2[1] <= pos[1]; break;
							case 32: move = current2[0] >= pos[0]; break;
							case 2: move = current2[0] <= pos[0]; break;
							default: move = false;
						}
						if (!move)
							break;
						markCell(current2, val);
						moveCursor((byte) direction, current2);
					} // while (true)

					clearPending();
					clearCursorPath();
					result = 2;
				}
			}
				break;
			case 2: //drag to
				if (dragTo(x, y))
					result = 2;
				break;
			case 3: //cancel
				if (hasSelection())
				{
					clearPending();
					clearCursorPath();
				}
				break;
			default:
				result = 0;
		}
		
		return result;
	}
	
	@Override
	final public String wordFor(StringBuilder sb)
	{
		return null;
	}
	
	/**
	 * No cell flags are used for a mask.
	 */
	@Override
	final protected byte cellFlag(int[] pos)
	{
		return 0;
	}
	
	/**
	 * Return value at given position, falling back on the mask.
	 * @param tPos The 3D position.
	 * @return Value at tPos
	 */
	@Override
	final public byte byteAt(int tPos)
	{
		// A nonzero path value takes precedence over the mask. Indexes past cellCount read as 0.
		byte result = (tPos < cellCount? pathTable[tPos]: 0);
		if (result == 0 && tPos < cellCount)
			result = cells[tPos];
		return result;
	}
	
	@Override
	final public boolean releaseWordAt(int x, int y)
	{
		return false;
	}
	
	/**
	 * Active state of a game either as complete or not.
	 * @return true if complete
	 */
	@Override
	final public boolean isComplete()
	{
		return false;
	}

	/**
	 * Create '\n'-terminated lines of '0's and '1's, rep. blank or set.
	 * @return Game board bit string, each row followed by a newline.
	 */
	final public String toBitString()
	{
		StringBuilder sb = new StringBuilder(cellCount + height);
		int i = 0;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Only -1 counts as set, which matches what the constructor stores.
				if (cells[i++] == -1)
					sb.append('1');
				else
					sb.append('0');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Clear all cells of the mask.
	 */
	public void clearMask()
	{
		Arrays.fill(cells, (byte) 0);
	}

	/**
	 * Set all cells of the mask.
	 */
	public void fillAll()
	{
		Arrays.fill(cells, (byte) -1);
	}
}
