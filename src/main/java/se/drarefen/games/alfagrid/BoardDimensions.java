/*
 * Board width and height with last valid indices (size minus one) and a zeroed three-entry int
 * array.
 */
package se.drarefen.games.alfagrid;

public final class BoardDimensions
{
	public final int height, lastY;
	public final int width, lastX;
	
	public final int[] values;
	
	public BoardDimensions(int w, int h)
	{
		width = w;
		lastX = w - 1;
		
		height = h;
		lastY = h - 1;

		values = new int[3];
		values[0] = values[1] = values[2] = 0;
	}
}
