/*
 * Fills its whole area with one ARGB color, opaque red until set, and keeps that color across
 * recreation in a Bundle that wraps the superclass state.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

public class ColorView extends View {
    public int color;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = 0xffff0000;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if((parcelable != null) && (parcelable instanceof Bundle)) {
            Bundle b = (Bundle)parcelable;
            color = b.getInt("se.drarefen.color");
            super.onRestoreInstanceState(b.getParcelable("se.drarefen.instanceState"));
        }
        else
            super.onRestoreInstanceState(parcelable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("se.drarefen.instanceState", super.onSaveInstanceState());
        b.putInt("se.drarefen.color", color);
        return b;
    }

    public void setColor(int value) {
        // Redraws only when the color actually changes, so setting the same color again costs
        // nothing.
        if(color != value) {
            color = value;
            invalidate();
        }
    }
}
