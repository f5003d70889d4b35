/*
 * Wraps a byte array of letters with its grid width, height, last column and row indices, and a
 * three-entry count array.
 */
package se.drarefen.games.alfagrid;

public final class LetterGrid
{
    final int width, height, lastCol, lastRow;
    final byte[] letters;
    final int[] counts = new int[3];

	public LetterGrid(byte[] lets, int width_, int height_)
	{
		this.width = width_;
		this.letters = lets;
		this.height = height_;

		this.lastRow = height_ - 1;
		this.lastCol = width_ - 1;
	}
}
