/*
 * Shows a square color wheel that the user touches to pick a color, keeps the last pick in color,
 * and passes each pick on to an optional weakly held listener. Layout is lazy: onDraw builds the
 * paint and lays the wheel out only while paint is null, so setColor and onSizeChanged clear paint
 * to force a fresh layout on the next draw. Touch events go to the wheel, and only the color
 * grid's rectangle is redrawn when the wheel reports a change. The chosen color survives
 * recreation in a Bundle that wraps the superclass state.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ChooseColorView extends View implements ColorWheel.SelectionListener {
    public final ColorWheel wheel;
    public Paint paint;
    /**
     * Weak, so this view does not keep the listener alive; the empty reference set in the
     * constructor means picks are stored but not forwarded.
     */
    public WeakReference<ColorWheel.SelectionListener> colorListener;
    /**
     * Zero means no color was given, and onDraw then selects the segment at 0.0 instead of
     * restoring a hue.
     */
    public int color;
    protected int width;
    protected int height;

    public ChooseColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheel = new ColorWheel(this);
        paint = null;
        width = height = 0;
        colorListener = new WeakReference<ColorWheel.SelectionListener>(null);
        color = 0;
    }

    @Override
    public final void onSegmentSelected(int value) {
        // Stored before the callback so a listener that reads color back sees the new value.
        color = value;
        ColorWheel.SelectionListener listener = colorListener.get();
        if(listener != null)
            listener.onSegmentSelected(value);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A null paint marks a pending layout: the first draw, a draw after setColor, or a draw
        // after a size change.
        if(paint == null) {
            paint = new Paint();

            // Sizes from onSizeChanged win; the canvas size is only a fallback while they are
            // still zero.
            if(width == 0)
                width = canvas.getWidth();
            if(height == 0)
                height = canvas.getHeight();

            // The wheel is laid out in the shorter side, so a 300 by 400 area gives 300.
            int min = Math.min(width, height);

            wheel.layout(min);

            if(color == 0)
                wheel.segmentAt(0.0);
            else {
                // Only the hue of the stored RGB color is used, so its saturation and brightness
                // do not move the grid; pure red gives hue 0.
                float hsv[] = new float[3];
                Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
                wheel.colorGrid.setHue(hsv[0]);
            }

            wheel.enable();
        }

        wheel.draw(canvas, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Shrinks the longer side to the shorter one, so a measured 480 by 800 becomes 480 by 480.
        if(w < h)
            h = w;
        else
            w = h;

        setMeasuredDimension(w, h);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // Only a Bundle made by onSaveInstanceState is unwrapped; any other state goes straight to
        // the superclass.
        if((parcelable != null) && (parcelable instanceof Bundle)) {
            Bundle b = (Bundle)parcelable;
            color = b.getInt("se.drarefen.useColor");
            super.onRestoreInstanceState(b.getParcelable("se.drarefen.instanceState"));
        }
        else
            super.onRestoreInstanceState(parcelable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // The superclass state is nested under its own key so onRestoreInstanceState can hand it
        // back unchanged.
        b.putParcelable("se.drarefen.instanceState", super.onSaveInstanceState());
        b.putInt("se.drarefen.useColor", color);
        return b;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // A new size needs a new wheel layout, done lazily on the next draw.
        paint = null;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index bits; second-finger actions keep their own codes, fall
        // to default and return false.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if(wheel.onTouchDown(event.getX(), event.getY()))
                    invalidate(wheel.colorGrid.r);
                // Returning true on down claims the gesture, so the later move and up events reach
                // this view.
                return true;

            case MotionEvent.ACTION_CANCEL:
                wheel.cancelPress();
                return true;

            case MotionEvent.ACTION_MOVE:
                if(wheel.onTouchMove(event.getX(), event.getY()))
                    invalidate(wheel.colorGrid.r);
                return true;

            case MotionEvent.ACTION_UP:
                wheel.consumeTouch();
                return true;

            default:
                return false;
        }
    }

    public void setColor(int value) {
        // No invalidate here; the new color takes effect when the view is next drawn and the wheel
        // is laid out again.
        color = value;
        paint = null;
    }

    public void setColorListener(ColorWheel.SelectionListener value) {
        colorListener = new WeakReference<ColorWheel.SelectionListener>(value);
    }
}
