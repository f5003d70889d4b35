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
	void setSelection(int[] indices);
	int appendWord(int[] indices, StringBuilder sb);
	void setListener(GameBoardListener l);

	int findWord(int aStartPos, int aEndPos, int aStartX, int[] outParams);
	boolean isSelectable(int x, int y);

	boolean isComplete();
	boolean hasSelection();
	int getWidth();
	int getHeight();
	int getSelectionSize();
	
	int getLevel();
	char letterAt(int index);
	byte byteAt(int index);

	/**
	 * Returns a String that represents the current selection.
	 */
	String wordFor(StringBuilder wb);

}
