/*
 * Builds a word grid whose layout is fixed by a bit string and cannot be edited, because every
 * input and scoring hook does nothing. The static buildGrid parses the string into a cells array
 * of 0 and 1 before the WordGrid constructor runs. ChoiceGrid.buildCells then turns that array
 * into the per-cell data handed to the superclass.
 */
package se.drarefen.games.alfagriddesignerlib;

import java.util.Arrays;

import se.drarefen.games.alfagrid.ChoiceGrid;
import se.drarefen.games.alfagrid.GameBoard;
import se.drarefen.games.alfagrid.WordGrid;

/**
 * A fixed grid built from a bit string. It takes no input.
 */
final public class StaticGrid extends WordGrid
{
	public StaticGrid(int width, int height, String bitString, int trueWidth, boolean diagonal, boolean backwards, boolean spaces)
	{
		super(width, height, buildGrid(width, height, bitString, trueWidth), diagonal, backwards, false, spaces, false);
	}
	
	final private static ChoiceGrid buildGrid(int width, int height, String bitString, int trueWidth)
	{
		ChoiceGrid result = null;
		if (bitString != null)
		{
			int lastPos = 0;
			int rowPos = 0;
			int rowSkip = 0;
			// Extra characters in each wider source row are jumped over after width cells are
			// read; e.g. trueWidth 5, width 3 reads three characters per row, then skips two.
			if (width < trueWidth)
			{
				rowSkip = trueWidth - width;
			}
			byte cells[] = new byte[width * height];
			int current;
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					current = 0;
					// Columns at or beyond trueWidth, and cells after the string runs out, stay 0
					// (unset).
					if (x < trueWidth)
					{
						while (rowPos < bitString.length() && Character.isWhitespace(bitString.charAt(rowPos)))
							rowPos++;
						if (rowPos < bitString.length())
						{
							// Any character except '0' sets the cell.
							current = (bitString.charAt(rowPos++) == '0'? 0: 1);
						}
					}
					cells[lastPos++] = (byte) current;
				}
				if (rowSkip > 0)
					rowPos += rowSkip;
			}
			
			byte cellWords[][] = ChoiceGrid.buildCells(cells, width);
			
			result = new ChoiceGrid(cellWords, width, height);
		}
		else
		{
			int count = width * height; 
			byte cells[] = new byte[count];
			// With no bit string, every cell is set.
			Arrays.fill(cells, (byte) 1);
			byte cellWords[][] = ChoiceGrid.buildCells(cells, width);
			
			result = new ChoiceGrid(cellWords, width, height);
		}
		
		return result;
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
		// Touch and drag actions are ignored, with the same return value every time.
		return 1;
	}
	
	@Override
	final public String wordFor(StringBuilder sb)
	{
		return null;
	}
	
	@Override
	final protected byte cellFlag(int[] pos)
	{
		return 0;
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
}
