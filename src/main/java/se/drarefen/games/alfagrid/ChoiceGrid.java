/*
 * Turns text rows of '1' and other characters into a table giving, for each cell, the length of
 * the run of 1 cells through it in each of eight directions. readRows gathers the trimmed
 * non-blank rows and the widest length, flattenRows packs them into a row-major byte map, and
 * buildCells scans that map and calls markRun in four forward directions at each 1 cell. markRun
 * moves the cursor it shares with buildCells (counts[0] column, counts[1] row, counts[2] flat
 * index) along a run and back. Instances then answer lookups on the finished table.
 */
package se.drarefen.games.alfagrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ChoiceGrid
{
	protected final int width;
	protected final int height;

	// per cell run lengths, indexed by direction (see directionIndex)
	protected final byte[][] cells;

	/**
	 * Keeps the array as given, expected in buildCells form with one 8-byte row per cell.
	 */
	public ChoiceGrid( byte[][] cells, int width, int height )
	{
		this.cells = cells;
		this.width = width;
		this.height = height;
	}

	/**
	 * Walks the run of 1 cells from the cursor in theDir, writes each cell's length in theDir and
	 * in the opposite direction, and returns the run length. It returns 0 without moving when this
	 * cell already has a length in theDir, because an earlier cell marked that run. When it starts
	 * on a 1 cell, the cursor ends where it began.
	 */
	private static int markRun( byte theDir, LetterGrid gridBuilder, byte[][] cells )
	{
		int count = 0;
		final int dirNdx = directionIndex( theDir );
		final byte[][] currentGood = cells;
		if (currentGood[gridBuilder.counts[2]][dirNdx] == 0)
		{
			switch (theDir)
			{
				case 2: // right
					while (gridBuilder.counts[0] < gridBuilder.width && gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						++gridBuilder.counts[0];
						++gridBuilder.counts[2];
						++count;
					}
					// The walk stops one past the run, either off the edge or on a 0 cell, so one
					// step back lands on the run's last cell.
					if (count > 0 && gridBuilder.counts[0] == gridBuilder.width || gridBuilder.letters[gridBuilder.counts[2]] == 0)
					{
						--gridBuilder.counts[0]; // now can't go right anymore, back up one
						--gridBuilder.counts[2];
					}
					break;
				case 8: // down
					while (gridBuilder.counts[1] < gridBuilder.height && gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						++gridBuilder.counts[1];
						gridBuilder.counts[2] += gridBuilder.width;
						++count;
					}
					if (count > 0 && (gridBuilder.counts[1] == gridBuilder.height || gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						--gridBuilder.counts[1]; // now can't go down anymore, back up one
						gridBuilder.counts[2] -= gridBuilder.width;
					}
					break;
				case 4: // down right
					while (gridBuilder.counts[0] < gridBuilder.width
							&& gridBuilder.counts[1] < gridBuilder.height
							&& gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						++gridBuilder.counts[0];
						++gridBuilder.counts[1];
						gridBuilder.counts[2] += gridBuilder.width + 1;
						++count;
					}
					if (count > 0
							&& (gridBuilder.counts[0] == gridBuilder.width || gridBuilder.counts[1] == gridBuilder.height
							|| gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						--gridBuilder.counts[0]; // now can't go down right anymore, back up one
						--gridBuilder.counts[1];
						gridBuilder.counts[2] -= gridBuilder.width + 1;
					}
					break;
				case 16: // down left
					while (gridBuilder.counts[0] >= 0
							&& gridBuilder.counts[1] < gridBuilder.height
							&& gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						--gridBuilder.counts[0];
						++gridBuilder.counts[1];
						gridBuilder.counts[2] += gridBuilder.width - 1;
						++count;
					}
					if (count > 0
							&& (gridBuilder.counts[0] <= 0
							|| gridBuilder.counts[1] == gridBuilder.height
							|| gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						++gridBuilder.counts[0]; // now can't go down left, back up one
						--gridBuilder.counts[1];
						gridBuilder.counts[2] -= gridBuilder.width - 1;
					}
					break;
				case 32: // left
					while (gridBuilder.counts[0] >= 0 && gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						--gridBuilder.counts[0];
						--gridBuilder.counts[2];
						++count;
					}
					if (count > 0 && (gridBuilder.counts[0] <= 0 || gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						++gridBuilder.counts[0]; // now can't go left anymore, back up one
						++gridBuilder.counts[2];
					}
					break;
				case 64: // up left
					while (gridBuilder.counts[0] >= 0
							&& gridBuilder.counts[1] >= 0
							&& gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						--gridBuilder.counts[0];
						--gridBuilder.counts[1];
						gridBuilder.counts[2] -= gridBuilder.width + 1;
						++count;
					}
					if (count > 0
							&& (gridBuilder.counts[0] <= 0
							|| gridBuilder.counts[1] <= 0
							|| gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						++gridBuilder.counts[0]; // now can't go up left, back up one
						++gridBuilder.counts[1];
						gridBuilder.counts[2] += gridBuilder.width + 1;
					}
					break;
				case -128: // up
					while (gridBuilder.counts[1] >= 0 && gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						--gridBuilder.counts[1];
						gridBuilder.counts[2] -= gridBuilder.width;
						++count;
					}
					if (count > 0 && (gridBuilder.counts[1] <= 0 || gridBuilder.letters[gridBuilder.counts[2]] == 0))
					{
						++gridBuilder.counts[1]; // now can't go up anymore, back up one
						gridBuilder.counts[2] += gridBuilder.width;
					}
					break;
				case 1: // up right
					while (gridBuilder.counts[0] < gridBuilder.width
							&& gridBuilder.counts[1] >= 0
							&& gridBuilder.letters[gridBuilder.counts[2]] == 1)
					{
						++gridBuilder.counts[0];
						--gridBuilder.counts[1];
						gridBuilder.counts[2] -= gridBuilder.width - 1;
						++count;
					}
					if (count > 0 && gridBuilder.counts[0] == gridBuilder.width
							|| gridBuilder.counts[1] <= 0
							|| gridBuilder.letters[gridBuilder.counts[2]] == 0)
					{
						--gridBuilder.counts[0]; // now can't go up right, back up one
						++gridBuilder.counts[1];
						gridBuilder.counts[2] += gridBuilder.width - 1;
					}
					break;
			}
			// Walking back to the start, each cell gets in theDir the number of cells from itself
			// to the far end, and in the opposite direction the number from itself to the start,
			// both counting itself.
			if (count > 0)
			{
				final byte opDir = WordGrid.opposite( theDir );
				final int opDirNdx = directionIndex( opDir );
				int opCount = count;
				// got a run here, mark each square with opposite if used
				while (true)
				{
					// Example, a run down rows 0 to 2: row 2 gets down 1 and up 3, row 1 gets 2
					// and 2, row 0 gets 3 and 1, and the loop stops there.
					currentGood[gridBuilder.counts[2]][dirNdx] = (byte) (count - opCount + 1);
					currentGood[gridBuilder.counts[2]][opDirNdx] = (byte) opCount;
					if (--opCount <= 0)
						break;

					// move against direction to next square along the run
					switch (opDir)
					{
						case 2: // right
							++gridBuilder.counts[0];
							++gridBuilder.counts[2];
							break;
						case 8: // down
							++gridBuilder.counts[1];
							gridBuilder.counts[2] += gridBuilder.width;
							break;
						case 4: // down right
							++gridBuilder.counts[0];
							++gridBuilder.counts[1];
							gridBuilder.counts[2] += gridBuilder.width + 1;
							break;
						case 16: // down left
							--gridBuilder.counts[0];
							++gridBuilder.counts[1];
							gridBuilder.counts[2] += gridBuilder.width - 1;
							break;
						case 32: // left
							--gridBuilder.counts[0];
							--gridBuilder.counts[2];
							break;
						case 64: // up left
							--gridBuilder.counts[0];
							--gridBuilder.counts[1];
							gridBuilder.counts[2] -= gridBuilder.width + 1;
							break;
						case -128: // up
							--gridBuilder.counts[1];
							gridBuilder.counts[2] -= gridBuilder.width;
							break;
						case 1: // up right
							++gridBuilder.counts[0];
							--gridBuilder.counts[1];
							gridBuilder.counts[2] -= gridBuilder.width - 1;
							break;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Returns the greatest trimmed line length, 0 when no line has text, which is the rowLength
	 * flattenRows needs.
	 */
	public static int readRows( BufferedReader reader, ArrayList<String> collect ) throws IOException
	{
		String rowLine;
		int largestCol = 0;

		while ((rowLine = reader.readLine()) != null)
		{
			String row = rowLine.trim();
			if (row.length() > 0)
			{
				if (largestCol < row.length())
					largestCol = row.length();
				collect.add( row );
			}
		}
		return largestCol;
	}

	/**
	 * Packs rows row-major at rowLength bytes each, '1' as 1 and anything else as 0, padding short
	 * rows with 0, so rowLength must be at least the longest row; rows "101" and "1" at rowLength
	 * 3 give 1 0 1 1 0 0.
	 */
	static byte[] flattenRows( List<String> rows, int rowLength )
	{
		final int rowCount = rows.size();
		final byte[] flatMap = new byte[rowLength * rowCount];
		int ndx = 0;
		for (int row = 0; row < rowCount; ++row)
		{
			String string = rows.get( row );
			final int strLen = string.length();
			for (int cp = 0; cp < strLen; ++cp)
			{
				flatMap[ndx++] = (string.charAt( cp ) == '1') ? (byte) 1 : (byte) 0;
			}
			int padder = rowLength - string.length();
			while (padder > 0)
			{
				flatMap[ndx++] = 0;
				--padder;
			}
		}
		return flatMap;
	}

	/**
	 * Gives one 8-byte row per map byte, with height flatMap.length / rowLength, which is exact
	 * for a map from flattenRows; a rowLength of 0 throws ArithmeticException.
	 */
	public static byte[][] buildCells( byte[] flatMap, int rowLength )
	{
		final byte[][] cells = new byte[flatMap.length][8];

		boolean hasMore = false;

		LetterGrid workGrid = new LetterGrid( flatMap, rowLength, flatMap.length / rowLength );
		do {
			if (flatMap[workGrid.counts[2]] == 1)
			{
				// Only forward directions start here: each run is first met at its first cell in
				// scan order, and marking it fills the backward slots too.
				markRun( (byte) 2, workGrid, cells );
				markRun( (byte) 4, workGrid, cells );
				markRun( (byte) 8, workGrid, cells );
				markRun( (byte) 16, workGrid, cells );
			}

			// Steps one column or wraps to the next row; the flat index always advances by one
			// because rows lie back to back.
			if (workGrid.counts[0] < workGrid.lastCol)
			{
				++workGrid.counts[0];
				++workGrid.counts[2];
				hasMore = true;
			}
			else if (workGrid.counts[1] < workGrid.lastRow)
			{
				workGrid.counts[0] -= workGrid.lastCol;
				++workGrid.counts[1];
				++workGrid.counts[2];
				hasMore = true;
			}
			else
				hasMore = false;
		}
		while (hasMore);

		return cells;
	}

	/**
	 * Maps a direction bit to its slot in a cell row: right 1, down right 2, down 3, down left 4,
	 * left 5, up left 6, up 7.
	 */
	private static int directionIndex(int theDir)
	{
		switch (theDir)
		{
			case 2: // right
				return 1;
			case 8: // down
				return 3;
			case 4: // down right
				return 2;
			case 16: // down left
				return 4;
			case 32: // left
				return 5;
			case 64: // up left
				return 6;
			case -128: // up
				return 7;
			// Up right (1) and any unlisted value use slot 0.
			default:
				return 0;
		}
	}

	public final int getWidth()
	{
		return width;
	}

	/**
	 * Length of the run through flat index ndx in theDir, 0 for a cell that is not 1.
	 */
	public final int cellValue( int ndx, int theDir )
	{
		final int dirNdx = directionIndex( theDir );
		return cells[ndx][dirNdx];
	}

	/**
	 * Tests slot 7, the up slot in directionIndex, for a positive run length.
	 */
	public final boolean hasMark( int ndx )
	{
		return cells[ndx][7] > 0;
	}

	public final int getHeight()
	{
		return height;
	}
}
