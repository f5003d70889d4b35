/*
 * Exposes a game's score, next hint, completion state and picture with its column and row counts.
 */
package se.drarefen.games.alfagrid;

import android.graphics.Bitmap;

public interface GameInfo {

    int getPoints();
    int nextHint();
    boolean isComplete();
    Bitmap getImage();
    int getImageCols();
    int getImageRows();

}
