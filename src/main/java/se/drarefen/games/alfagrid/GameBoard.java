package se.drarefen.games.alfagrid;

import android.os.Bundle;

// Provide access to the elements of the game board.
public interface GameBoard
{
	
	/**
	 * Receives completion, progress and reset notices; it is registered with setListener.
	 */
	public static interface GameBoardListener {
		void onComplete();
		void onProgress(int progressIndex);
		void onReset();
	}
	
	void saveState(Bundle outState);
	void readScore(int[] counts);
	int appendWord(int[] indices, StringBuilder sb);
	void setListener(GameBoardListener l);

	int findWord(int action, int x, int y, int[] out);
	boolean releaseWordAt(int x, int y);

	boolean isComplete();
	boolean hasSelection();
	int getCellCount();
	int getColumnCount();
	int getRowCount();
	
	int getDirection();
	char letterAt(int index);
	byte byteAt(int index);

	/**
	 * Returns a String that represents the current selection.
	 */
	String wordFor(StringBuilder wb);

}
