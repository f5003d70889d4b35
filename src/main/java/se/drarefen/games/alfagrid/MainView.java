/*
 * Draws a word-search style letter grid over a scaled background image and turns touch, pinch and
 * D-pad input into word selections, pans, flings and hints on a GameBoard. attach supplies the
 * board, puzzle info and listener. Reset, zoom or a configuration change set cellSize to 0, and
 * the next onDraw then recomputes cell size, content size, pan limits and origin, renders
 * background and letters once into contentCache, and afterwards paints only the per-cell marks
 * from grid.byteAt over that layer. Touch and key input go through handleSelect to grid.findWord,
 * which fills inputCells and inputText and reports words to the listener. Timed work is queued as
 * messages on MessageHandler: edge-scroll repeat, long press, hint repeat, rising score number,
 * hint blink and fling. The pixel math shares panX/panY, originX/originY and cellSize, where a
 * row's y coordinate is the bottom edge of its cells.
 */
package se.drarefen.games.alfagrid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import se.drarefen.base.downloadbase.CompatReflect;

public class MainView
        extends View {

    // opposite scroll direction for each combination of edge scroll flags
    protected static final int[] cellBits = {0, 2, 1, 0, 8, 10, 9, 0, 4, 6, 5, 4, 0, 0, 0, 0, 0, 0};

    /**
     * Values of bgState. stateNew makes the next onDraw fetch the background and switch to
     * stateFull, and drawGrid skips the background only for stateEmpty.
     */
    protected static final int stateNew = 0;
    protected static final int stateEmpty = -1;
    protected static final int stateFull = 1;

    /**
     * Message what codes that MessageHandler.handleMessage routes to the tick methods;
     * msgEdgeScroll carries the scroll flags in arg2.
     */
    protected static final int msgEdgeScroll = 1;
    protected static final int msgLongPress = 2;
    protected static final int msgHint = 3;
    protected static final int msgClear = 4;
    protected static final int msgFlip = 5;
    protected static final int msgFling = 6;

    /**
     * Number of blink toggles a hint gets in moveCursorTo. At one toggle per 500 ms starting from
     * false, 6 toggles leave blinkOn false, so the cell ends unhighlighted.
     */
    protected static final int animTicks = 6;

    /**
     * Flags built by edgeScrollFlags and read by continueScroll. If withEdgeBit adds bits so that
     * both directions of an axis are set, continueScroll gives right priority over left and down
     * over up.
     */
    protected static final int
    scrollRight = 1,
            scrollLeft = 2,
            scrollDown = 4,
            scrollUp = 8;

    // indexes into the cursor values
    protected static final int gridX = 0,
            gridY = 1,
            gridIndex = 2;

    // selection actions passed to the board
    protected static final int selDown = 0,
            selUp = 1,
            selMove = 2,
            selCancel = 3;

    protected final boolean initialized = true;

    /**
     * Id of the pointer that began the current drag, or INVALID_POINTER_ID. While it is set,
     * onTouchEvent reads coordinates from that pointer so a second finger does not steer the
     * selection.
     */
    public int activePointer = MotionEvent.INVALID_POINTER_ID;

    /**
     * Scroll offset in pixels added to every drawn position; setPan clamps it between
     * -maxPanX/-maxPanY and 0, so content only moves left or up.
     */
    public float panX, panY;
    /**
     * originX is the left edge of column 0 inside the content and originY the bottom edge of row
     * 0, which is why onDraw keeps originY at least one cellSize.
     */
    protected float originX, originY;
    /**
     * Pointer position and pan captured on ACTION_DOWN; a drag sets the pan to scrollStart plus
     * the pointer's movement since touchStart.
     */
    public float touchStartX, touchStartY,
            scrollStartX, scrollStartY;
    /**
     * maxPanX/maxPanY bound setPan, columnOffset and rowOffset; viewHeight excludes bottomOffset;
     * zoom multiplies textSize and zoomBy keeps it within 0.1 to 5.
     */
    protected float maxPanX, maxPanY,
            viewWidth, viewHeight,
            zoom = 1;

    /**
     * Column and row of the top-left visible cell to scroll back to at the next layout when
     * restorePending is set; written by reset(true) and onRestoreInstanceState.
     */
    protected int topColX, topColY;

    protected boolean restorePending;
    /**
     * True from a press without a selection until the drag ends; with lastTapTime and
     * lastTapCol/Row it drives panning, the long-press tick and double-tap release.
     */
    public boolean dragging;
    public long lastTapTime;
    public int lastTapCol,
            lastTapRow;
    /**
     * Height reserved at the bottom of the view, read from the listener by onLayout; it shrinks
     * viewHeight and shifts edge scrolling and panDown.
     */
    protected int bottomOffset = 0;
    /**
     * needsRelayout, set by reset, makes the next layout pass in onDraw scroll to the restored or
     * first cell, after which it is cleared.
     */
    protected boolean layoutDone = true,
            needsRelayout;

    /**
     * gridPaint draws letters and marks and gets its saved color and alpha back at the end of
     * onDraw; bgPaint fills the part of the view beyond the content.
     */
    protected Paint gridPaint = null,
            bgPaint = null;
    /**
     * Measures text in the constructor and paints the score number in showNumber.
     */
    Paint measurePaint;
    /**
     * Colors read from XML attributes. markAlpha defaults to -1, which makes onDraw draw every
     * marked cell as a full circle with its letter on top.
     */
    protected int markColor,
            markAlpha,
            textColor,
            markTextColor,
            shadeColor,
            backColor;
    protected Typeface typeface;
    protected float textSize;
    /**
     * Attribute sizes in pixels: circleInset shrinks each mark circle inside its cell, and the
     * connector widths are the stroke widths of lines between marked cells (wide for cells outside
     * the current selection). textHeight/textWidth size the score bitmap to fit the text "99".
     */
    protected int circleInset,
            connectorWidth,
            connectorWidthWide,
            textHeight,
            textWidth;

    /**
     * Pixel edge of a square cell. 0 means the layout is stale: onDraw recomputes everything and
     * onTouchEvent ignores input until then.
     */
    public float cellSize = 0;
    /**
     * contentWidth/Height are the larger of the grid and the scaled background, rounded to whole
     * pixels; they size contentCache and set the pan limits.
     */
    protected float halfCell,
            contentWidth,
            contentHeight;
    /**
     * Pixels moved per edge-scroll step by panRight, panLeft, panDown and panUp.
     */
    protected float panStepX = 1,
            panStepY = 1;
    protected int bgState;
    /**
     * Text whose measured width is the minimum cellSize when the font height is smaller; an XML
     * attribute can replace it.
     */
    protected String widestChar = "M";
    /**
     * Reused buffer so each letter is measured and drawn without allocating a String; only index 0
     * is used.
     */
    protected final char[] charBuf = new char[2];
    /**
     * Largest bitmap the canvas accepts, fetched once. When CompatReflect cannot report it, both
     * sides are Integer.MAX_VALUE and a cache is always attempted.
     */
    protected Point maxBitmapSize = null;
    protected Bitmap background;
    /**
     * Factor from background pixels to content pixels, applied when drawGrid draws the background.
     */
    protected float bgScale;
    /**
     * Background and letters pre-rendered at content size. drawContent blits it at the pan offset;
     * when it is null (too large or out of memory) the grid is drawn live each frame.
     */
    protected Bitmap contentCache = null;
    /**
     * Rising score bitmap from showNumber and its top-left position; tickOverlay moves it up and
     * clears it once it leaves the view.
     */
    protected Bitmap overlay;
    protected float overlayX,
            overlayY;
    /**
     * Empty 100x100 bitmap used as the background when the puzzle gives no image; created once in
     * onDraw and recycled by release.
     */
    protected Bitmap blankBitmap = null;

    /**
     * Keyboard cursor whose values hold column, row and cell index, kept in step by onKeyDown,
     * with width, lastX and lastY bounding its moves; attach and reset rebuild it for the board
     * size.
     */
    protected BoardDimensions cursor;
    /**
     * focusIndex is a cell drawn with an extra ring of twice the mark radius while a selection
     * starts there; cursorIndex is the cursor cell while the view has focus. Both are -1 when
     * unused.
     */
    protected int focusIndex = -1,
            cursorIndex = -1;

    /**
     * Cell and remaining toggles of the hint blink started by moveCursorTo. animFrames 0 means no
     * blink runs, and new hints are ignored until it is 0.
     */
    protected int animCol,
            animRow,
            animIndex,
            animFrames;
    protected boolean blinkOn;

    /**
     * Milliseconds between edge-scroll steps, taken from swipeSpeed when a drag near an edge
     * enters another screen cell.
     */
    public int pressDelay = 50;
    /**
     * pressArmed stays true while the pointer stays in one screen cell (lastCellCol/Row count
     * cellSize units from the view corner, not grid cells), so the delay is measured once per
     * cell.
     */
    public boolean pressArmed = false;
    /**
     * Previous pointer sample and its time, compared with the current one by swipeSpeed.
     */
    public float lastTouchX, lastTouchY;
    public long lastEventTime;
    public int lastCellCol = -1,
            lastCellRow = -1;

    /**
     * Direction code from grid.appendWord and the length of the selected text; invalidateRange
     * uses both to repaint only the word's cells.
     */
    protected int inputDirection = 0,
            inputLength = 0;
    /**
     * Cell indexes of the current selection ended by -1. onDraw allocates one more slot than the
     * longer board side, so a full-length word still leaves the terminator that isMarked scans
     * for.
     */
    public int[] inputCells = null;
    public StringBuilder inputText = null;
    /**
     * Reused on each call: dirtyRect holds a cell range for invalidateRange, clipRect the area
     * onDraw must paint.
     */
    protected final Rect dirtyRect = new Rect(0, 0, 0, 0);
    protected final Rect clipRect = new Rect(0, 0, 0, 0);

    /**
     * Set by attach and cleared by release; onDraw draws nothing while grid is null.
     */
    public GameBoard grid = null;
    public GameInfo puzzle = null;
    public Listener listener = null;
    /**
     * getBottomInset sets bottomOffset, onMessage gets the current word, and onIndex gets the
     * points when the puzzle is complete.
     */
    public interface Listener {
        int getBottomInset();
        void onMessage(String word);
        void onIndex(int points);
    }

    /**
     * One-slot output of grid.findWord; after a finished selection it holds the number showNumber
     * displays.
     */
    public final int[] resultBuf = new int[1];

    public ScaleGestureDetector scaleDetector;
    public Flinger flinger;

    /**
     * False while a press or drag is in progress. continueScroll and onHintTick do nothing once it
     * is true again, which endTouch sets when the pointer moves more than 10 px or the gesture
     * ends.
     */
    public volatile boolean idle = true;
    /**
     * Queue for every timed tick; stop removes all queued messages at once.
     */
    public Handler handler = null;
    /**
     * Dispatches the view's delayed ticks. It holds the view weakly so pending messages do not
     * keep it reachable; once the view is collected they are dropped. msgHint and msgLongPress share
     * textBuf.
     */
    protected final static class MessageHandler
            extends Handler {

        private final WeakReference<MainView> viewRef;
        public MessageHandler(MainView view) {
            viewRef = new WeakReference<>(view);
            textBuf = new StringBuilder(20);
        }

        protected final StringBuilder textBuf;

        @Override
        public final void handleMessage(Message msg) {
            // If the view has been collected the message is dropped.
            MainView view = viewRef.get();
            if (view != null)
                switch (msg.what) {

                    case msgEdgeScroll:
                        view.continueScroll(msg.arg2);
                        break;

                    case msgHint:
                        view.showHint(textBuf);
                        break;

                    case msgLongPress:
                        view.onHintTick(textBuf);
                        break;

                    case msgClear:
                        view.tickOverlay();
                        break;

                    case msgFlip:
                        view.blink();
                        break;

                    case msgFling:
                        view.continueFling();
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
        }
    }

    /**
     * Forwards each pinch step's scale factor to zoomBy through a weak reference and always
     * consumes the event.
     */
    protected final static class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final WeakReference<MainView> viewRef;

        public ScaleListener(MainView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            MainView view = viewRef.get();
            if (view != null) view.zoomBy(detector.getScaleFactor());
            return true;
        }

    }

    /**
     * Produces per-tick pan steps for continueFling. A gesture fling starts at the measured speed
     * and brakes, while startMove first runs at a constant speed, then brakes the same way, with
     * steps capped so the pan ends exactly the requested distance away.
     */
    public static final class Flinger {

        protected Flinger() { }

        /**
         * stepX/stepY are the last step's pixel deltas, dirX/dirY a unit direction in screen
         * coordinates, and friction grows by 1.5 each braking tick.
         */
        protected float speed, stepX, stepY, dirX, dirY, friction;
        /**
         * Ticks left at constant speed before braking begins.
         */
        protected int stepsLeft;
        /**
         * Distance still to cover on each axis for startMove; hasRemainder turns the capping on.
         */
        protected float remainX, remainY;
        protected boolean hasRemainder;

        /**
         * Cleared by stopFling, which makes step return false on its next call.
         */
        protected volatile boolean active;

        /**
         * Friction restarts at 1.5, so the first braking tick takes 2.25 off the speed.
         */
        private void start(int steps, float flingSpeed, float x, float y) {
            stepsLeft = steps;
            friction = 1.5f;
            speed = flingSpeed;
            dirX = x;
            dirY = y;
            active = true;
            hasRemainder = false;
        }

        public final void stopFling() {
            active = false;
        }

        /**
         * Returns an angle whose cosine is x/r and sine is -y/r (r the vector length), choosing
         * the quadrant offset from the signs of x and y. Callers pass y as fromY - toY, so cos and
         * sin come out as the on-screen direction from start to end. With both inputs 0 the atan
         * would divide zero by zero; both callers only reach it for non-zero movement.
         */
        private static double angleOf(float x, float y) {
            float ay = Math.abs(y);
            float ax = Math.abs(x);
            return (y > 0) ? (x > 0) ? Math.atan((double) ax / ay) + 4.71238898038469
                    : Math.atan((double) ay / ax) + Math.PI
                    : (x < 0) ? Math.atan((double) ax / ay) + (Math.PI / 2)
                    : Math.atan((double) ay / ax);
        }

        /**
         * Animates the pan from (fromX, fromY) to (toX, toY); returns false, doing nothing, when
         * the points coincide.
         */
        public final boolean startMove(float fromX, float fromY, float toX, float toY) {
            boolean didRun = false;
            float dx = toX - fromX;
            // dy is taken upside down to match angleOf's convention.
            float dy = fromY - toY;
            float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
            if (distance > 0) {
                double angle = angleOf(dx, dy);
                // A throwaway Flinger at speed 30 counts the braking ticks until it stops: 30
                // becomes 27.75, then 18.75, and the next drop of 20.25 would go negative, so the
                // count is 2.
                Flinger fl = new Flinger();
                float cosA = (float) Math.cos(angle);
                float sinA = (float) Math.sin(angle);
                fl.start(0, 30.0f, cosA, sinA);
                // alt is the number of 30 px ticks covering the distance; when braking takes fewer
                // ticks, the difference runs first at full speed. For 300 px, alt is 10, giving 8
                // constant ticks (240 px), then 27.75 and 18.75 px of braking, and the remainder
                // phase of step supplies the last 13.5 px.
                int alt = (int)(distance / fl.speed);
                int steps = 0;
                while (fl.step()) ++steps;
                // For short moves (alt at most 2) the braking count itself becomes the number of
                // constant ticks; the remainder caps still stop them at the target.
                if (steps < alt) steps = alt - steps;
                start(steps, 30, cosA, sinA);
                // Per-axis distances step subtracts from, so the tick speeds can never carry the
                // pan past the target.
                remainX = Math.abs(dx);
                remainY = Math.abs(dy);
                hasRemainder = true;
                didRun = true;
            }
            return didRun;
        }

        /**
         * Starts a fling when the gesture from down to up was fast enough and returns whether it
         * did.
         */
        public final boolean startFlingFromGesture(float fromX, float fromY, float toX, float toY, long downTime, long upTime) {
            boolean started = false;
            float dx = toX - fromX;
            float dy = fromY - toY;
            float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
            long dt = upTime - downTime;
            // A zero or negative duration starts nothing, which also avoids dividing by zero.
            if (dt > 0) {
                // Speed in pixels per 50 ms tick, matching continueFling's delay. 300 px in 200 ms
                // gives 75, above the threshold of 55, and braking then yields steps of 72.75,
                // 63.75, 43.5 and 7.5 px.
                float speed = (distance * 50) / dt;
                if (speed > 55) {
                    double angle = angleOf(dx, dy);
                    start(0, speed, (float) Math.cos(angle), (float) Math.sin(angle));
                    started = true;
                }
            }
            return started;
        }

        /**
         * Computes the next step into stepX/stepY and returns true while there is one. Constant
         * ticks keep the speed and count down stepsLeft; after them each tick subtracts friction
         * squared and raises friction by 1.5.
         */
        public final boolean step() {
            if (active && speed >= 0) {
                boolean hasSteps = stepsLeft > 0;
                float nowSpeed = speed;
                float newSpeed;
                if (hasSteps) {
                    newSpeed = speed;
                    --stepsLeft;
                } else
                    newSpeed = nowSpeed - (friction * friction);

                // Only a positive new speed is stored, so speed keeps its last positive value once
                // braking runs out.
                if (newSpeed > 0) {
                    speed = newSpeed;
                    if (!hasSteps) friction += 1.5f;
                    stepX = speed * dirX;
                    stepY = speed * dirY;
                    // In startMove mode each axis step is cut to what remains, after which that
                    // axis contributes 0.
                    if (hasRemainder) {
                        float ax = Math.abs(stepX);
                        float ay = Math.abs(stepY);
                        if (remainX > ax) remainX -= ax;
                        else {
                            stepX = (stepX < 0) ? -remainX : remainX;
                            remainX = 0;
                        }
                        if (remainY > ay) remainY -= ay;
                        else {
                            stepY = (stepY < 0) ? -remainY : remainY;
                            remainY = 0;
                        }
                    }
                    return true;
                }
                // After braking ends, startMove keeps stepping at the last speed until both
                // remainders are used, so the pan lands on the target; a gesture fling ends here.
                if (hasRemainder && (remainX != 0 || remainY != 0)) {
                    stepX = speed * dirX;
                    stepY = speed * dirY;
                    float ax = Math.abs(stepX);
                    float ay = Math.abs(stepY);
                    if (remainX > ax) remainX -= ax;
                    else if (remainX != 0) {
                        stepX = (stepX < 0) ? -remainX : remainX;
                        remainX = 0;
                    }
                    if (remainY > ay) remainY -= ay;
                    else if (remainY != 0) {
                        stepY = (stepY < 0) ? -remainY : remainY;
                        remainY = 0;
                    }
                    return true;
                }
            }
            return false;
        }


        public final float getStepX() { return stepX; }
        public final float getStepY() { return stepY; }
    }

    /**
     * Reads styling attributes, builds the paints, scale detector and flinger, and measures the
     * score text; reset(false) then sets the initial state.
     */
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new MessageHandler(this);

        int size = 0;
        // Default text size from density: at DENSITY_DEFAULT (160 dpi) it is dpi/5 = 32 px, at any
        // other density dpi/7, so 480 dpi gives 68 px; 16 is used if the result is 0.
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (dpi) {
            case DisplayMetrics.DENSITY_DEFAULT:
                size = dpi / 5;
                break;
            default:
                size = dpi / 7;
                break;
        }
        if (size <= 0) size = 16;

        // Recycling in finally releases the TypedArray even if an attribute read throws.
        TypedArray attribs = context.obtainStyledAttributes(attrs,
                R.styleable.MainView);
        try {
            markColor = attribs.getColor(R.styleable.MainView_table_mark_color, 0x90);
            markAlpha = attribs.getInteger(R.styleable.MainView_table_mark_alpha, -1);
            textColor = attribs.getColor(R.styleable.MainView_table_text_color, 0xffffff);
            markTextColor = attribs.getColor(R.styleable.MainView_table_mark_text_color, textColor);
            shadeColor = attribs.getColor(R.styleable.MainView_table_shade_color, 0x0);
            backColor = attribs.getColor(R.styleable.MainView_back_color, 0x0);
            CharSequence txt = attribs.getString(R.styleable.MainView_widest_char);
            if (txt != null) widestChar = txt.toString();
            txt = attribs.getString(R.styleable.MainView_typeface);
            int textStyle = attribs.getInt(R.styleable.MainView_textStyle, Typeface.NORMAL);
            // A missing typeface attribute or "normal" in any case selects the default typeface in
            // the given style; any other text is passed to Typeface.create as a family name.
            if (txt == null)
                typeface = Typeface.defaultFromStyle(textStyle);
            else {
                String fontDesc = txt.toString();
                if (fontDesc.equalsIgnoreCase("normal"))
                    typeface = Typeface.defaultFromStyle(textStyle);
                else
                    typeface = Typeface.create(fontDesc, textStyle);
            }
            textSize = attribs.getDimension(R.styleable.MainView_textSize, size);
            circleInset = (int)attribs.getDimension(R.styleable.MainView_circle_dec, 2);
            connectorWidth = (int)attribs.getDimension(R.styleable.MainView_circle_connector_width, 4);
            connectorWidthWide = connectorWidth * 2;
        } finally {
            attribs.recycle();
        }

        gridPaint = new Paint();
        gridPaint.setTypeface(typeface);
        bgPaint = new Paint();
        bgPaint.setColor(backColor);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        flinger = new Flinger();
        measurePaint = new Paint();
        measurePaint.setColor(markColor);
        measurePaint.setTextSize(textSize);
        Paint.FontMetrics fm = measurePaint.getFontMetrics();
        // Line height rounded to the nearest pixel and the width of "99" size the bitmap made by
        // showNumber.
        textHeight = (int)((fm.bottom - fm.top) + 0.5);
        textWidth = (int)measurePaint.measureText("99");
        animFrames = 0;
        // cellSize is still 0, so reset skips its restore branch and only sets pan, origin and the
        // zoom-dependent state.
        reset(false);
    }

    /**
     * ORs into the scroll flags the mask that belongs to the board direction (1, 4, 16 or 64 map
     * to 9, 5, 6 or 10) unless the cellBits entry for those flags already shares a bit with it;
     * other directions give mask 0 and return value unchanged. value indexes cellBits, so it must
     * stay below 18. Example: value 1 with bits 4 looks up 2, 2 & 5 is 0, so the result is 1 | 5 =
     * 5.
     */
    public static int withEdgeBit(int value, int bits) {
        int bitValue = cellBits[value];
        int checkBits;
        switch (bits) {
            case 1: checkBits = 9; break;
            case 4: checkBits = 5; break;
            case 16: checkBits = 6; break;
            case 64: checkBits = 10; break;
            default:
                checkBits = 0;
        }
        return ((bitValue & checkBits) == 0) ? (value | checkBits) : value;
    }

    /**
     * Overwrites rect in place from position and size and returns it, so drawBadge can chain it
     * into drawArc without allocating.
     */
    private static RectF setRect(RectF rect, float x, float y, float w, float h) {
        rect.left = x;
        rect.top = y;
        rect.right = x + w;
        rect.bottom = y + h;
        return rect;
    }

    /**
     * Turns positive content offsets into negative pan values. smooth starts a Flinger move from
     * the current pan; otherwise the pan jumps and repaints only if it changed.
     */
    private void setOffset(float gx, float gy, boolean smooth) {
        float x = -gx, y = -gy;
        if (smooth) {
            if (flinger.startMove(panX, panY, x, y))
                continueFling();
        } else if ((x != panX)
                || (y != panY)) {
            panX = x;
            panY = y;
            invalidate();
        }
    }

    /**
     * Repaints one cell grown by ext pixels on each side, clamped to the view; rowY is the cell's
     * bottom edge, so a cell is subtracted for the top.
     */
    private void invalidateCell(int col, int row, float ext) {
        float minX = columnX(col) + (circleInset - ext);
        if (minX < 0) minX = 0;
        float maxX = ((minX + cellSize) - (circleInset * 2)) + ext + ext;
        if (maxX > viewWidth) maxX = viewWidth;
        float minY = rowY(row) - ((cellSize + ext) - circleInset);
        if (minY < 0) minY = 0;
        float maxY = ((minY + cellSize) - (circleInset * 2)) + ext + ext;
        postInvalidate((int)minX, (int)minY, (int)maxX,
                (int)(maxY > viewHeight ? viewHeight : maxY));
    }

    /**
     * index is split into row and column with grid.getColumnCount() as the row length. dirtyRect holds
     * cell coordinates, not pixels. Each direction code spans len cells from index, and an unknown
     * code reuses the previous dirtyRect.
     */
    private void invalidateRange(int index, int direction, int len) {
        if ((index < 0) || (len <= 0)) return;
        // Row-major split: with 10 columns, index 23 is row 2, column 3.
        int row = index / grid.getColumnCount();
        int col = index % grid.getColumnCount();
        switch (direction) {
            case -128: dirtyRect.top = row - len;           dirtyRect.left = col; dirtyRect.bottom = row; dirtyRect.right = col; break;
            case -1: dirtyRect.top = row;                dirtyRect.left = col; dirtyRect.bottom = row; dirtyRect.right = col; break;
            case 1: dirtyRect.top = row - len;           dirtyRect.left = col; dirtyRect.bottom = row; dirtyRect.right = col + len; break;
            case 2: dirtyRect.top = row;                dirtyRect.left = col; dirtyRect.bottom = row; dirtyRect.right = col + len; break;
            case 4: dirtyRect.top = row;                dirtyRect.left = col; dirtyRect.bottom = row + len; dirtyRect.right = col + len; break;
            case 8: dirtyRect.top = row;                dirtyRect.left = col; dirtyRect.bottom = row + len; dirtyRect.right = col; break;
            case 16: dirtyRect.top = row;                dirtyRect.left = col - len; dirtyRect.bottom = row + len; dirtyRect.right = col; break;
            case 32: dirtyRect.top = row;                dirtyRect.left = col - len; dirtyRect.bottom = row; dirtyRect.right = col; break;
            case 64: dirtyRect.top = row - len;           dirtyRect.left = col - len; dirtyRect.bottom = row; dirtyRect.right = col; break;
            default: break;
        }
        float minX, minY;
        // Converts the cell range to pixels: the top takes rowY minus a cell because rowY gives
        // bottom edges, the right and bottom add one cell, and each side is clamped to the view.
        postInvalidate((int)((minX = columnX(dirtyRect.left)) < 0 ? 0 : minX),
                (int)((minY = rowY(dirtyRect.top) - cellSize) < 0 ? 0 : minY),
                (int)((minX = columnX(dirtyRect.right) + cellSize) > viewWidth ? viewWidth : minX),
                (int)((minY = rowY(dirtyRect.bottom) + cellSize) > viewHeight ? viewHeight : minY));
    }

    /**
     * Places the cell at the top-left corner as far as the pan range allows.
     */
    private void scrollToCell(int col, int row, boolean smooth) {
        setOffset(columnOffset(col), rowOffset(row), smooth);
    }

    /**
     * Paints the background and the letters of the whole content at offset gx, gy, wrapping after
     * grid.getColumnCount() letters per row. Each letter gets a shadow drawn twice, offset by 1 and 2
     * px. When the grid is complete, the last cell shows the badge instead of a letter.
     */
    private void drawGrid(Canvas canvas, Paint paint, float gx, float gy, float dec, int solid) {
        int size = grid.getColumnCount();
        float cellX = originX + gx;
        float cellY = originY + gy;
        canvas.drawColor(backColor);
        // The background is drawn from the content's top-left, scaled by bgScale.
        if (bgState != stateEmpty) {
            canvas.save();
            canvas.translate(gx, gy);
            canvas.scale(bgScale, bgScale);
            canvas.drawBitmap(background, 0, 0, paint);
            canvas.rotate(90);
            canvas.restore();
        }
        paint.setTypeface(typeface);
        paint.setTextSize(textSize * zoom);
        int count = grid.getCellCount();
        // On a complete board the final cell is kept for the badge, so the loop stops one early
        // and cellX/cellY end on that cell.
        if (grid.isComplete()) --count;
        for (int idx = 0; idx < count; ++idx) {
            charBuf[0] = grid.letterAt(idx);
            float width = paint.measureText(charBuf, 0, 1);
            // Centres the letter horizontally; dec lifts the baseline from the cell's bottom edge
            // to centre it vertically.
            float fx = (cellSize - width) / 2.0f;
            paint.setColor(shadeColor);
            float shadeX = cellX + fx + 1;
            float shadeY = (cellY - dec) + 1;
            canvas.drawText(charBuf, 0, 1, shadeX, shadeY, paint);
            canvas.drawText(charBuf, 0, 1, shadeX + 1, shadeY + 1, paint);
            paint.setColor(solid);
            paint.setColor(textColor);
            canvas.drawText(charBuf, 0, 1, cellX + fx, (cellY - dec), paint);
            paint.setColor(solid);
            cellX = cellX + cellSize;
            // After the last column x returns to the grid's left edge and y moves down a row.
            if (idx % size == size - 1) {
                cellX = originX + gx;
                cellY = cellY + cellSize;
            }
        }
        if (grid.isComplete()) {
            // Shadow first, offset by 1 px, then the badge in the text color over it.
            drawBadge(true, canvas, cellX + 1, cellY + 1, cellSize - 2, cellSize - 2, gridPaint);
            drawBadge(false, canvas, cellX, cellY, cellSize - 2, cellSize - 2, gridPaint);
        }
    }

    /**
     * Uses the cached layer when present; both paths place the content at panX, panY.
     */
    private void drawContent(Canvas canvas, Paint paint, float dec, int solid) {
        if (contentCache != null)
            canvas.drawBitmap(contentCache, panX, panY, paint);
        else {
            drawGrid(canvas, paint, panX, panY, dec, solid);
        }
    }


    /**
     * Draws a stroked figure of an oval, four arcs and four lines at fixed fractions of the
     * width-by-height box whose bottom-left corner is (gx, gy). The color is shadeColor or
     * textColor, and the paint's previous color and style are restored afterwards.
     */
    private void drawBadge(boolean shadow, Canvas canvas, float gx, float gy, float width, float height, Paint paint) {
        float h = height;
        float w = width;
        float fx = gx;
        float fy = gy;
        int color = paint.getColor();
        if (shadow) paint.setColor(shadeColor);
        else paint.setColor(textColor);
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        RectF r = new RectF(gx, gy - height, gx + width, gy);
        canvas.drawOval(r, paint);
        canvas.drawArc(setRect(r, fx + ((w * 2.0f) / 100.0f), (fy - h) + ((h * 55.0f) / 100.0f), (w * 21.0f) / 100.0f, (h * 15.0f) / 100.0f), 40.0f, 80.0f, false, paint);
        canvas.drawArc(setRect(r, fx + ((w * 9.0f) / 100.0f), (fy - h) + (h / 10.0f), (w * 45.0f) / 100.0f, (h * 3.0f) / 10.0f), 220.0f, 90.0f, false, paint);
        canvas.drawArc(setRect(r, fx + ((w * 56.0f) / 100.0f), (fy - h) + ((h * 5.0f) / 100.0f), (w * 24.0f) / 100.0f, (h * 18.0f) / 100.0f), 0.0f, 130.0f, false, paint);
        canvas.drawArc(setRect(r, fx + ((w * 4.0f) / 5.0f), (fy - h) + ((h * 38.0f) / 100.0f), (w * 20.0f) / 100.0f, (h * 17.0f) / 100.0f), 210.0f, 110.0f, false, paint);
        canvas.drawLine(fx + ((w * 208.0f) / 1000.0f), (fy - h) + ((h * 660.0f) / 1000.0f), fx + ((w * 58.0f) / 100.0f), (fy - h) + (h / 5.0f), paint);
        canvas.drawLine(fx + ((w * 420.0f) / 1000.0f), (fy - h) + ((h * 118.0f) / 1000.0f), fx + ((w * 61.0f) / 100.0f), (fy - h) + ((h * 212.0f) / 1000.0f), paint);
        canvas.drawLine(fx + ((w * 39.0f) / 100.0f), (fy - h) + ((h * 98.0f) / 100.0f), fx + ((w * 816.0f) / 1000.0f), (fy - h) + ((h * 42.0f) / 100.0f), paint);
        canvas.drawLine(fx + ((w * 39.0f) / 100.0f), (fy - h) + ((h * 98.0f) / 100.0f), fx + ((w * 58.0f) / 100.0f), (fy - h) + (h / 5.0f), paint);
        paint.setColor(color);
        paint.setStyle(style);
    }

    /**
     * Passes a selection action to grid.findWord and returns false only when it answers 0. Code 2
     * repaints the old word, lets grid.appendWord refill inputCells and inputText, and reports the
     * text to the listener. Code 3 clears the selection, floats resultBuf[0] up from posX, posY
     * and reports the puzzle's points once it is complete. With redrawAll the whole view is
     * invalidated instead of the word's cells, which callers use when the pan may have moved.
     */
    private boolean handleSelect(int action, float posX, float posY, boolean redrawAll, int col, int row) {
        boolean didSelect;
        switch (grid.findWord(action, col, row, resultBuf)) {
            case 0:
                didSelect = false;
                break;
            case 2: // selection changed
                // The old range is repainted before appendWord overwrites inputCells, or its marks
                // would stay on screen; while dragging, the tapped cell is repainted as well.
                if ((inputCells != null) && !redrawAll) {
                    if (dragging) invalidateTapCell();
                    invalidateRange(inputCells[0], inputDirection, inputLength);
                }
                if (grid.hasSelection()) {
                    inputDirection = grid.appendWord(inputCells, inputText);
                    final String msg = inputText.toString();
                    inputLength = msg.length();
                    if (listener != null) listener.onMessage(msg);
                    if (!redrawAll) invalidateRange(inputCells[0], inputDirection, inputLength);
                }
                didSelect = true;
                break;
            case 3: // selection finished
                if (!redrawAll) invalidateRange(inputCells[0], inputDirection, inputLength);
                // -1 in the first slot empties the selection for isMarked and makes later
                // invalidateRange calls return early.
                inputCells[0] = -1;
                inputLength = 0;
                showNumber(posX, posY, resultBuf[0]);
                if (puzzle != null)
                    if (puzzle.isComplete())
                        if (listener != null)
                            listener.onIndex(puzzle.getPoints());
                didSelect = true;
                break;
            default:
                didSelect = true;
                break;
        }
        if (redrawAll) invalidate();
        return didSelect;
    }

    /**
     * Smoothly scrolls only along an axis where the cell lies outside the visible range, shrunk by
     * half a cell at each side; an axis already showing the cell keeps its pan.
     */
    private void centerOn(int col, int row) {
        int gx, gy;
        int colDec = (int)(cellSize / 2);
        if ((gx = columnAt(colDec)) < 0) gx = 0;
        int maxX = columnAt(viewWidth - colDec);
        if ((gy = rowAt(colDec)) < 0) gy = 0;
        int maxY = rowAt(viewHeight - colDec);
        float setX = ((col < gx) || (col > maxX)) ? columnOffset(col) : -panX;
        float setY = ((row < gy) || (row > maxY)) ? rowOffset(row) : -panY;
        setOffset(setX, setY, true);
    }
    /**
     * Screen x of a column's left edge and screen y of a row's bottom edge.
     */
    private float columnX(int col) {  return originX + panX + (col * cellSize); }
    private float rowY(int row) {  return originY + panY + (row * cellSize); }
    /**
     * Content offset that puts the cell at the left or top edge of the view, capped at the pan
     * limit; rowOffset subtracts a cell because rows are addressed by their bottom edge.
     */
    private float columnOffset(int col) {
        float offset = originX + (col * cellSize);
        return offset > maxPanX ? maxPanX : offset; }
    private float rowOffset(int row) {
        float offset = (originY + (row * cellSize)) - cellSize;
        return offset > maxPanY ? maxPanY : offset; }

    public static void noop() { }

    /**
     * Linear scan of inputCells up to the -1 terminator.
     */
    private boolean isMarked(int value) {
        boolean didMark = false;
        if (inputCells != null) {
            int pos = 0;
            int cmp;
            while ((cmp = inputCells[pos]) != -1) {
                if (cmp == value) {
                    didMark = true;
                    break;
                }
                ++pos;
            }
        }
        return didMark;
    }

    /**
     * Zeroing cellSize and setting bgState to stateNew makes the next onDraw redo layout,
     * background and cache at the new zoom.
     */
    private void resetZoom() {
        cellSize = 0;
        bgState = stateNew;
        gridPaint.setTextSize(textSize * zoom);
        dragging = false;
    }

    /**
     * Each pan helper moves one step only while content extends past that view edge and reports
     * whether it moved; panDown also leaves room for bottomOffset plus one cell.
     */
    private boolean panRight() { boolean didPan = false;
        float extent = originX + (cellSize * grid.getColumnCount());
        if ((viewWidth - panX) < extent) {
            didPan = true;
            panX -= panStepX;
        }
        return didPan;
    }
    private boolean panLeft() { boolean didPan = false;
        if ((originX + panX) < 0.0f) {
            didPan = true;
            panX += panStepX;
        }
        return didPan;
    }
    private boolean panDown() { boolean didPan = false;
        float extent = originY + (cellSize * grid.getRowCount());
        if ((viewHeight - panY) + bottomOffset + cellSize < extent) {
            didPan = true;
            panY -= panStepY;
        }
        return didPan;
    }
    private boolean panUp() { boolean didPan = false;
        if ((originY + panY) - cellSize < 0.0f) {
            didPan = true;
            panY += panStepY;
        }
        return didPan;
    }
    private void invalidateTapCell() { invalidateCell(lastTapCol, lastTapRow, cellSize);  }

    /**
     * Milliseconds per pixel since the last sample, times 20, used as the edge-scroll delay: 10 px
     * in 25 ms gives 50 ms, and slower drags give longer delays. No movement returns 0, which the
     * caller turns into 50.
     */
    public final float swipeSpeed(long now, float x, float y) {
        float distance, dx = lastTouchX - x;
        float dy = lastTouchY - y;
        distance = (float)Math.sqrt((dx * dx) + (dy * dy));
        long time = now - lastEventTime;
        return distance > 0 ? ((time / distance) * 20.0f) : 0.0f;
    }

    /**
     * Pans one step at once when the pointer is within a cell of an edge on an axis where content
     * is larger than the view, and returns flags for the axes that moved; 0 means no scrolling.
     */
    public final int edgeScrollFlags(float x, float y) {
        int pos = 0;
        if (contentWidth > viewWidth)
            if (x > (viewWidth - cellSize)) {
                if (panRight())
                    pos = scrollRight;
            } else if (x < cellSize) {
                if (panLeft())
                    pos = scrollLeft;
            }
        if (contentHeight > viewHeight)
            if (y > ((viewHeight + bottomOffset) - cellSize)) {
                if (panDown())
                    pos |= scrollDown;
            } else if (y < cellSize)
                if (panUp())
                    pos |= scrollUp;
        return pos;
    }



    /**
     * Applies one flinger step through setPan and reschedules every 50 ms; the chain ends when the
     * flinger is done or setPan reports no change, such as at a pan limit or after a zero step.
     */
    public final void continueFling() {
        if (flinger.step()) {
            float x = panX + flinger.getStepX();
            float y = panY + flinger.getStepY();
            if (setPan(x, y)) {
                postInvalidate();
                handler.sendEmptyMessageDelayed(msgFling, 50);
            }
        }
    }

    /**
     * Factors multiply, so pinch steps of 1.25 and 0.8 leave zoom unchanged; resetZoom then forces
     * a new layout.
     */
    protected final void zoomBy(float factor) {
        zoom *= factor;
        zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
        resetZoom();
        invalidate();
    }

    /**
     * Renders value into a new transparent bitmap sized for "99" and starts it rising from (x, y)
     * through tickOverlay, replacing any number already shown.
     */
    public final void showNumber(float x, float y, int value) {
        Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        measurePaint.setColor(0);
        measurePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(0, 0, textWidth, textHeight, measurePaint);
        measurePaint.setColor(markTextColor);
        measurePaint.setStyle(Paint.Style.STROKE);
        canvas.drawText(String.valueOf(value), 0, textHeight, measurePaint);

        overlay = null;
        overlayX = x;
        overlayY = y;
        overlay = bitmap;
        tickOverlay();
    }




    /**
     * Repeats one edge-scroll step per pressDelay while the press lasts (idle false) and stops
     * once no requested axis can move.
     */
    protected final void continueScroll(int direction) {
        if (!idle) {
            boolean update = false;
            if ((direction & scrollRight) != 0) {
                if (panRight())
                    update = true;
            } else if (((direction & scrollLeft) != 0) && panLeft())
                update = true;
            if ((direction & scrollDown) != 0) {
                if (panDown())
                    update = true;
            } else if (((direction & scrollUp) != 0) && panUp())
                update = true;
            if (update) {
                postInvalidate();
                Message msg = Message.obtain();
                msg.what = msgEdgeScroll;
                msg.arg2 = direction;
                handler.sendMessageDelayed(msg, pressDelay);
            }
        }
    }

    /**
     * Long-press tick queued 250 ms after a press. If the press is still active and dragging, it
     * starts a selection on the pressed cell with selDown, rings that cell and starts the
     * repeating hint.
     */
    protected final void onHintTick(StringBuilder builder) {
        if (!idle)
            if (dragging) {
                switch (grid.findWord(selDown, lastTapCol, lastTapRow, resultBuf)) {
                    case 2:
                        focusIndex = lastTapCol + (lastTapRow * grid.getColumnCount());
                        showHint(builder);
                        invalidateTapCell();
                        break;
                    case 3:
                        postInvalidate();
                        break;
                    default:
                        break;
                }
            }
    }

    /**
     * Binds the board, puzzle info and listener and sizes the keyboard cursor; the layout is left
     * as it is.
     */
    public final void attach(GameBoard game, GameInfo info, Listener responder) {
        grid = game;
        puzzle = info;
        listener = responder;
        if (grid != null)
            cursor = new BoardDimensions(grid.getColumnCount(), grid.getRowCount());
        else {
            cursor = null;
        }
    }


    /**
     * Returns the view to its initial state and forces a new layout on the next draw. With restore
     * and an existing layout, it first cancels any selection and records the top-left cell so
     * onDraw scrolls back to it.
     */
    public final void reset(boolean restore) {
        if ((cellSize != 0) && restore) {
            if (grid != null)
                grid.findWord(selCancel, 0, 0, resultBuf);
            restorePending = true;
            topColX = columnAt(halfCell);
            topColY = rowAt(halfCell);
        }
        panY = panX = 0.0f;
        maxPanX = maxPanY = 0.0f;
        originX = 0.0f;
        // originY holds bottomOffset until onDraw computes the real origin.
        originY = bottomOffset;
        idle = true;
        lastTapTime = 0;
        lastTapCol = lastTapRow = -1;
        dragging = false;
        if (grid != null)
            cursor = new BoardDimensions(grid.getColumnCount(), grid.getRowCount());
        else {
            cursor = null;
        }
        resetZoom();
        activePointer = MotionEvent.INVALID_POINTER_ID;
        overlay = null;
        needsRelayout = true;
    }

    /**
     * Runs first for every touch event: stops any fling and, while a press is active, ends it
     * (idle true, focus ring cleared) on any action other than a move, or on a move beyond 10 px.
     * Returns true only in the move case. Since && binds tighter than ||, vertical movement ends
     * the press even when dragging is false.
     */
    public final boolean endTouch(MotionEvent event) {
        flinger.stopFling();
        if (!idle)
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if ((dragging
                                    && (Math.abs(event.getX() - touchStartX) > 10))
                            || (Math.abs(event.getY() - touchStartY) > 10)) {
                        if (focusIndex >= 0) focusIndex = -1;
                        idle = true;
                        return true;
                    }
                    break;
                default:
                    if (focusIndex >= 0) focusIndex = -1;
                    idle = true;
                    break;
            }
        return false;
    }

    /**
     * Screen x to column; the cast truncates toward zero, so up to one cell left of the grid also
     * gives 0, and points past the grid give indexes outside it.
     */
    public final int columnAt(float x) { return (int)((x - panX - originX) / cellSize); }

    /**
     * Raises the number 20 px per 50 ms tick; the dirty area reaches 20 px lower to erase the
     * previous frame, and the bitmap is dropped once it is entirely above the view.
     */
    protected final void tickOverlay() {
        if (overlay != null) {
            overlayY -= 20;
            if (overlayY < -textHeight)
                overlay = null;
            postInvalidate((int)overlayX, (int)overlayY, ((int)overlayX) + textWidth + 1, ((int)overlayY + textHeight) + 20 + 1);
            if (overlay != null)
                handler.sendEmptyMessageDelayed(msgClear, 50);
        }
    }

    /**
     * Ignored without a puzzle, for negative indexes or while a blink runs; otherwise brings the
     * cell into view and starts animTicks blink frames.
     */
    public final void moveCursorTo(int index) {
        if (puzzle != null)
            if (index >= 0)
                if (animFrames == 0) {
                    int size = grid.getColumnCount();
                    int row = index / size;
                    int col = index % size;
                    centerOn(col, row);
                    animCol = col;
                    animRow = row;
                    animIndex = index;
                    animFrames = animTicks;
                    blinkOn = false;
                    blink();
                }
    }

    /**
     * Reports the selected word to the listener and repeats every 2 s while the board keeps a
     * selection.
     */
    protected final void showHint(StringBuilder builder) {
        if (grid != null)
            if (grid.hasSelection()) {
                if (listener != null)
                    listener.onMessage(grid.wordFor(builder));
                handler.sendEmptyMessageDelayed(msgHint, 2000);
            }
    }

    /**
     * Clamps both axes to the range from -maxPan to 0 and returns true if either pan value
     * changed.
     */
    public final boolean setPan(float x, float y) {
        boolean didSet = false;
        if (x > 0.0f) {
            x = 0.0f;
        } else if (x < -maxPanX) {
            x = -maxPanX;
        }
        if (y > 0.0f) {
            y = 0.0f;
        } else if (y < -maxPanY) {
            y = -maxPanY;
        }
        if (panX != x) {
            didSet = true;
            panX = x;
        }
        if (panY != y) {
            if (!didSet)
                didSet = true;
            panY = y;
        }
        return didSet;
    }

    /**
     * Screen y to row; originY - cellSize is the top of row 0.
     */
    public final int rowAt(float y) {  return (int)((y - panY - (originY - cellSize)) / cellSize); }

    /**
     * Repaints the hint cell every 500 ms, toggling blinkOn until animFrames runs out; the last
     * call only repaints.
     */
    protected final void blink() {
        invalidateCell(animCol, animRow, 0);
        if (animFrames > 0) {
            blinkOn = !blinkOn;
            --animFrames;
            handler.sendEmptyMessageDelayed(msgFlip, 500);
        }
    }



    public final void hintCurrent() {
        if (puzzle != null)
            moveCursorTo(puzzle.nextHint());
    }

    /**
     * Cancels every queued tick, the selection, the score number, the blink and the fling.
     */
    public final void stop() {
        handler.removeCallbacksAndMessages(null);
        idle = true;
        grid.findWord(selCancel, 0, 0, resultBuf);
        overlay = null;
        animFrames = 0;
        flinger.stopFling();
    }

    /**
     * Drops the board, puzzle, listener and paints and recycles the bitmaps the view created;
     * onDraw then draws nothing because grid is null.
     */
    public final void release() {
        grid = null;
        puzzle = null;
        listener = null;
        gridPaint = null;
        bgPaint = null;
        if (scaleDetector != null) {
            scaleDetector = null;
        }
        if (contentCache != null) {
            contentCache.recycle();
            contentCache = null;
        }
        if (blankBitmap != null) {
            blankBitmap.recycle();
            blankBitmap = null;
        }
    }

    public int getBackgroundColor() { return backColor; }

    /**
     * reset(true) so the new size is laid out from the same top-left cell.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) { reset(true); }

    /**
     * Lays out on the first frame after a reset, then draws the content layer, the per-cell marks
     * and connectors inside the dirty area, the score number, and fills any view area beyond the
     * content.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int selLimit;
        if (grid != null) {
            selLimit = grid.getCellCount();
            int gridSize = grid.getColumnCount();
            int solid = gridPaint.getColor();
            Paint.FontMetrics fm = gridPaint.getFontMetrics();
            // The background is fetched once per reset, from the puzzle if it has one.
            if (bgState == stateNew) {
                if (puzzle != null) background = puzzle.getImage();
                if (background == null) {
                    if (blankBitmap == null)
                        blankBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    background = blankBitmap;
                }
                bgState = stateFull;
            }
            // Derives cellSize from the zoomed font, sizes the content, pan limits and origin, and
            // renders contentCache.
            if (cellSize == 0) {
                canvas.drawColor(backColor);
                int x = grid.getColumnCount();
                int y = grid.getRowCount();
                if (maxBitmapSize == null) {
                    maxBitmapSize = new Point();
                    if (!CompatReflect.getMaxBitmapSize(canvas, maxBitmapSize)) {
                        maxBitmapSize.x = Integer.MAX_VALUE;
                        maxBitmapSize.y = Integer.MAX_VALUE;
                    }
                }
                int len = Math.max(x, y);
                // Selection buffers sized for the longest straight word plus the -1 terminator.
                inputCells = new int[len + 1];
                Arrays.fill(inputCells, -1);
                inputText = new StringBuilder(len);
                viewWidth = getWidth();
                viewHeight = getHeight() - bottomOffset;
                // A cell fits a full text line and is at least as wide as widestChar.
                cellSize = fm.leading + Math.abs(fm.ascent) + fm.descent;
                float minCell = gridPaint.measureText(widestChar);
                if (cellSize < minCell)
                    cellSize = minCell;
                halfCell = cellSize / 2;
                float gridWidth = contentWidth = (cellSize * x);
                int mw = background.getWidth();
                int mh = background.getHeight();
                // Scales the background to cover the puzzle's image area in cells, or the board
                // plus 2 when unset. Where both sides differ the same way, the larger ratio makes
                // both sides cover the target: an 800x500 image for a 400x300 area gives 0.5 and
                // 0.6, so it is drawn at 480x300.
                if (puzzle != null) {
                    int imgWidth = puzzle.getImageCols();
                    int imgHeight = puzzle.getImageRows();
                    int gw = (int)(((imgWidth <= 0 ? x + 2 : imgWidth) * cellSize));
                    int gh = (int)(((imgHeight <= 0 ? y + 2 : imgHeight) * cellSize));
                    int wb = background.getWidth();
                    int hb = background.getHeight();
                    if ((wb > gw)
                            && (hb > gh)) {
                        float fx = (float)gw / wb;
                        float fy = (float)gh / hb;
                        bgScale = Math.max(fx, fy);
                    } else if ((gw > wb)
                            && (gh > hb)) {
                        float fx = (float)gw / wb;
                        float fy = (float)gh / hb;
                        bgScale = Math.max(fx, fy);
                    } else if (gw > wb) {
                        bgScale = (float)gw / wb;
                    } else {
                        bgScale = (float)gh / hb;
                    }
                    mw = Math.round(wb * bgScale);
                    mh = Math.round(hb * bgScale);
                }
                if (contentWidth < mw) contentWidth = mw;
                float gridHeight = contentHeight = (cellSize * y);
                if (contentHeight < mh) contentHeight = mh;
                contentHeight = Math.round(contentHeight);
                contentWidth = Math.round(contentWidth);
                if (viewWidth < contentWidth)
                    maxPanX = contentWidth - viewWidth;
                else
                    maxPanX = 0.0f;
                if (viewHeight < contentHeight)
                    maxPanY = (contentHeight - viewHeight) - bottomOffset;
                else
                    maxPanY = 0.0f;
                // Centres the grid in larger content; originY adds a cell because it is the bottom
                // edge of row 0.
                originX = (contentWidth - gridWidth) / 2.0f;
                originY = (contentHeight - gridHeight) / 2.0f + cellSize;
                if (originX < 0.0f) originX = 0.0f;
                if (originY < cellSize) originY = cellSize;

                if (contentCache != null) {
                    contentCache.recycle();
                    contentCache = null;
                }
                // A cache is tried only within the canvas bitmap limit; an out-of-memory failure
                // leaves contentCache null and frames draw the grid live.
                if ((contentWidth <= maxBitmapSize.x)
                        && (contentHeight <= maxBitmapSize.y)) {
                    float diff = Math.abs(fm.ascent) - fm.descent;
                    float fix = (cellSize - diff) / 2;
                    try {
                        contentCache = Bitmap.createBitmap((int)contentWidth, (int)contentHeight, background.getConfig());
                    } catch (OutOfMemoryError ignored) { }
                    if (contentCache != null) {
                        Canvas cacheCanvas = new Canvas(contentCache);
                        Paint cachePaint = new Paint();
                        drawGrid(cacheCanvas, cachePaint, 0, 0, fix, solid);
                    }
                }
                // Jumps to the restored cell, or animates to the first cell on a fresh layout.
                if (needsRelayout) {
                    if (cellSize != 0) {
                        if (restorePending)
                            scrollToCell(topColX, topColY, false);
                        else
                            scrollToCell(0, 0, true);
                    }
                    needsRelayout = false;
                }
            }
            // decCell is the mark radius, outset the focus ring radius, and dec the baseline lift
            // for letters.
            float inset = (circleInset * 2);
            float decCell = (cellSize - inset) / 2;
            float outset = 2.0f * decCell;
            float dec = (cellSize - (Math.abs(fm.ascent) - fm.descent)) / 2.0f;
            drawContent(canvas, gridPaint, dec, solid);
            float fx = originX + panX;
            float fy = originY + panY;
            int lastAlpha = gridPaint.getAlpha();
            gridPaint.setColor(markColor);
            gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            gridPaint.setAlpha(markAlpha);
            // Falls back to the whole view when the clip is empty.
            if (!canvas.getClipBounds(clipRect)) {
                clipRect.left = clipRect.top = 0;
                clipRect.right = (int)viewWidth;
                clipRect.bottom = (int)viewHeight;
            }
            // Widens the area by a cell so partly visible cells are drawn; fx, fy address a cell's
            // left and bottom edges, hence the extra cell at the bottom.
            clipRect.left -= cellSize; clipRect.right += cellSize;
            if (clipRect.right > viewWidth) clipRect.right = (int)viewWidth;
            clipRect.bottom += cellSize;
            if (clipRect.bottom > viewHeight) clipRect.bottom = (int)viewHeight;
            clipRect.bottom += cellSize;
            int col = 0;
            // Walks every cell in row-major order, advancing fx by a cell and wrapping to the next
            // row after gridSize columns.
            for (int pos = 0; pos < selLimit; ++pos) {
                if ((fx >= clipRect.left) &&
                        (fy >= clipRect.top) &&
                        (fx <= clipRect.right) &&
                        (fy <= clipRect.bottom)) {
                    // A non-zero byte marks a used cell. -1 draws only a circle; other values
                    // select connectors from the centre: 2 right, 8 down, 0x20 left, a set sign
                    // bit up, and 1, 4, 0x10, 0x40 toward the top-right, bottom-right, bottom-left
                    // and top-left corners.
                    byte value = grid.byteAt(pos);
                    boolean isSet = (animFrames != 0) && (pos == animIndex) && (blinkOn);
                    if ((value != 0) || isSet || (pos == cursorIndex)) {
                        float ucX = fx + circleInset + decCell;
                        float ucY = (fy - cellSize) + circleInset + decCell;
                        boolean isMarked = isMarked(pos);
                        // Hint blink, cursor or markAlpha -1 get a full circle with the letter
                        // redrawn on top; otherwise only -1 cells and cells of the current
                        // selection get a translucent circle.
                        if (isSet || (markAlpha == -1) || (pos == cursorIndex)) {
                            gridPaint.setAlpha(lastAlpha);
                            canvas.drawCircle(ucX, ucY, decCell, gridPaint);
                            charBuf[0] = grid.letterAt(pos);
                            float offX = (cellSize - gridPaint.measureText(charBuf, 0, 1)) / 2.0f;
                            gridPaint.setColor(markTextColor);
                            canvas.drawText(charBuf, 0, 1, fx + offX, fy - dec, gridPaint);
                            gridPaint.setColor(markColor);
                            gridPaint.setAlpha(markAlpha);
                        } else if ((value == -1) || isMarked)
                            canvas.drawCircle(ucX, ucY, decCell, gridPaint);
                        if (value != -1) {
                            float paintWidth = gridPaint.getStrokeWidth();
                            // Lines are thinner for cells in the current selection.
                            if (!isMarked) gridPaint.setStrokeWidth(connectorWidthWide);
                            else gridPaint.setStrokeWidth(connectorWidth);
                            if ((value & 2) != 0)
                                canvas.drawLine(ucX, ucY, ucX + halfCell, ucY, gridPaint);
                            if ((value & 8) != 0)
                                canvas.drawLine(ucX, ucY, ucX, ucY + halfCell, gridPaint);
                            if ((value & 0x20) != 0)
                                canvas.drawLine(ucX - halfCell, ucY, ucX, ucY, gridPaint);
                            if ((value & ~0x7f) != 0)
                                canvas.drawLine(ucX, ucY, ucX, ucY - halfCell, gridPaint);
                            if ((value & 1) != 0)
                                canvas.drawLine(ucX, ucY, fx + cellSize, fy - cellSize, gridPaint);
                            if ((value & 4) != 0)
                                canvas.drawLine(ucX, ucY, fx + cellSize, fy, gridPaint);
                            if ((value & 0x10) != 0)
                                canvas.drawLine(ucX, ucY, fx, fy, gridPaint);
                            if ((value & 0x40) != 0)
                                canvas.drawLine(ucX, ucY, fx, fy - cellSize, gridPaint);
                            gridPaint.setStrokeWidth(paintWidth);
                        }
                        if (pos == focusIndex) canvas.drawCircle(ucX, ucY, outset, gridPaint);
                    }
                }
                fx += cellSize;
                if (++col >= gridSize) {
                    col = 0;
                    fx = panX + originX;
                    fy += cellSize;
                }
            }
            gridPaint.setColor(solid);
            gridPaint.setAlpha(lastAlpha);
            // Score number drawn last, above the marks.
            if (overlay  != null) canvas.drawBitmap(overlay, overlayX, overlayY, gridPaint);
            // View areas outside the content are filled with the background color.
            if (viewWidth > contentWidth)
                canvas.drawRect(contentWidth, 0, viewWidth, viewHeight, bgPaint);
            if (viewHeight > contentHeight)
                canvas.drawRect(0, contentHeight, viewWidth, viewHeight, bgPaint);
        }
    }

    /**
     * Shows the cursor cell only while the view has focus, repaints it either way, and clears the
     * focus ring.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
        if (cursor != null) {
            if (gainFocus) cursorIndex = cursor.values[gridIndex];
            else cursorIndex = -1;
            if (focusIndex >= 0) focusIndex = -1;
            invalidateCell(cursor.values[gridX], cursor.values[gridY], cellSize);
        }
        super.onFocusChanged(gainFocus, direction, rect);
    }

    /**
     * D-pad centre or Enter starts a selection at the cursor or finishes it, showing the number at
     * the cursor's screen position. Arrows move the cursor inside the board, keeping the index in
     * step (±1 across, ±width down), scroll it into view and extend an active selection. Any other
     * key, or an arrow at the board edge, cancels the selection and falls to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        float mx = 0, my = 0;
        if (cursor != null) {
            int cursorX = cursor.values[gridX];
            int cursorY = cursor.values[gridY];
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                int action;
                if (!grid.hasSelection()) {
                    focusIndex = cursor.values[gridIndex];
                    action = selDown;
                } else {
                    mx = columnX(cursorX);
                    my = rowY(cursorY);
                    action = selUp;
                }
                handleSelect(action, mx, my, true, cursorX, cursorY);
                return true;
            }
            focusIndex = -1;
            int lastX = cursor.values[gridX];
            int lastY = cursor.values[gridY];
            boolean didPan;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (cursor.values[gridY] > 0) {
                        cursor.values[gridY]--;
                        cursor.values[gridIndex] -= cursor.width;
                        didPan = true;
                    } else
                        didPan = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (cursor.values[gridY] < cursor.lastY) {
                        cursor.values[gridY]++;
                        cursor.values[gridIndex] += cursor.width;
                        didPan = true;
                    } else
                        didPan = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (cursor.values[gridX] > 0) {
                        cursor.values[gridX]--;
                        cursor.values[gridIndex]--;
                        didPan = true;
                    } else
                        didPan = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (cursor.values[gridX] < cursor.lastX) {
                        cursor.values[gridX]++;
                        cursor.values[gridIndex]++;
                        didPan = true;
                    } else
                        didPan = false;
                    break;
                default:
                    didPan = false;
                    break;
            }
            if (didPan) {
                cursorX = cursor.values[gridX];
                cursorY = cursor.values[gridY];
                centerOn(cursorX, cursorY);
                cursorIndex = cursor.values[gridIndex];
                if (grid.hasSelection()) {
                    handleSelect(selMove, 0, 0, true, cursorX, cursorY);
                    return true;
                }
                invalidateCell(lastX, lastY, cellSize);
                invalidateCell(cursor.values[gridX], cursor.values[gridY], cellSize);
                return true;
            }
            if (grid.findWord(selCancel, 0, 0, resultBuf) == 2)
                postInvalidate();
            if (focusIndex >= 0) focusIndex = -1;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // bottomOffset is read from the listener only while layoutDone is false.
        if (!layoutDone) {
            layoutDone = true;
            if (listener != null) bottomOffset = listener.getBottomInset();
        }
    }



    /**
     * Reads the cell saved by onSaveInstanceState and passes the wrapped parent state on.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            topColX = bundle.getInt("topColX");
            topColY = bundle.getInt("topColY");
            restorePending = true;
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps the parent state in a Bundle under "instanceState", the key onRestoreInstanceState
     * unwraps.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // The top-left cell shown now; before the first layout, the one still to be restored.
        bundle.putInt("topColX", cellSize != 0 ? columnAt(halfCell) : topColX);
        bundle.putInt("topColY", cellSize != 0 ? rowAt(halfCell) : topColY);
        return bundle;
    }

    /**
     * Ignores input until a puzzle is attached. After endTouch and the scale detector, it reads
     * the tracked pointer's position. With a selection active it feeds that to handleSelect and
     * may start edge scrolling; otherwise a down starts a press or, as a second tap on the same
     * cell within 800 ms, releases the word there, while moves past the threshold and releases pan
     * or fling the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        boolean didTouch;
        if (puzzle == null)
            didTouch = false;
        else {
            endTouch(event);
            if (scaleDetector != null)
                scaleDetector.onTouchEvent(event);
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                // Lifting the tracked finger of a multi-touch gesture ends the drag.
                case MotionEvent.ACTION_POINTER_UP:
                    int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointer) {
                        dragging = false;
                        activePointer = MotionEvent.INVALID_POINTER_ID;
                        postInvalidate();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // During a pinch, moves and releases go to the scale detector only.
                    if (scaleDetector != null)
                        if (scaleDetector.isInProgress())
                            return true;
                    break;
            }

            if (activePointer != MotionEvent.INVALID_POINTER_ID) {
                int activeIndex = event.findPointerIndex(activePointer);
                // The tracked pointer is absent from this event.
                if (activeIndex == -1) return false;
                x = event.getX(activeIndex);
                y = event.getY(activeIndex);
            } else {
                x = event.getX();
                y = event.getY();
            }


            if (cellSize != 0)
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        long time = event.getEventTime();
                        int scrollDirection;
                        if (grid.hasSelection()) {
                            int col = 0;
                            int row = 0;
                            boolean scrolling;
                            boolean waitPress = false;
                            scrollDirection = edgeScrollFlags(x, y);
                            scrolling = scrollDirection != 0;
                            // Adds the board direction's mask for continueScroll; scrolling keeps
                            // whether edgeScrollFlags itself moved.
                            scrollDirection = withEdgeBit(scrollDirection, grid.getDirection());
                            if (x >= 0.0f) col = columnAt(x);
                            if (y >= 0.0f) row = rowAt(y);
                            if ((action == MotionEvent.ACTION_MOVE)
                                    && scrolling) {
                                // Screen cell, not grid cell: the swipe delay is measured again
                                // only when the pointer enters another one.
                                int cellX = (int)(x / cellSize);
                                int cellY = (int)(y / cellSize);
                                if ((cellX != lastCellCol) || (cellY != lastCellRow))
                                    pressArmed = false;
                                if (!pressArmed) {
                                    lastCellCol = cellX;
                                    lastCellRow = cellY;
                                    pressDelay = (int)swipeSpeed(time, x, y);
                                    if (pressDelay == 0) pressDelay = 50;
                                    pressArmed = true;
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    lastEventTime = time;
                                }
                                waitPress = true;
                            }
                            // The MotionEvent action is passed as the selection action;
                            // ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, the same as
                            // selDown, selUp and selMove. A frame that scrolled needs a full
                            // repaint.
                            didTouch = handleSelect(action, x, y, scrolling, col, row);
                            if ((action == MotionEvent.ACTION_UP)
                                    && (activePointer != MotionEvent.INVALID_POINTER_ID)) {
                                dragging = false;
                                activePointer = MotionEvent.INVALID_POINTER_ID;
                            }
                            // An edge move marks the press active again so continueScroll keeps
                            // running.
                            if (waitPress) {
                                idle = false;
                                // One repeat chain at a time: the new delay replaces the pending tick.
                                handler.removeMessages(msgEdgeScroll);
                                Message msg = Message.obtain();
                                msg.what = msgEdgeScroll;
                                msg.arg2 = scrollDirection;
                                handler.sendMessageDelayed(msg, pressDelay);
                            }
                            return didTouch;
                        }
                        else if (action == MotionEvent.ACTION_DOWN) {
                            int downPointerId = event.getPointerId(0);
                            int col = columnAt(x);
                            int row = rowAt(y);
                            // A second down on the same cell within 800 ms releases the word
                            // there; the pointer id must differ from the tracked one.
                            if ((downPointerId != activePointer)
                                    && ((time - lastTapTime) <= 800)
                                    && (col == lastTapCol)
                                    && (row == lastTapRow)) {
                                dragging = false;
                                if (grid.releaseWordAt(col, row)) invalidate();
                                lastTapCol = -1;
                                lastTapRow = -1;
                                return true;
                            } else {
                                // Otherwise a press begins: position, time and pan are recorded
                                // for dragging and double-tap checks, and the long-press tick is
                                // queued.
                                idle = false;
                                activePointer = downPointerId;
                                lastTapTime = time;
                                lastTapCol = col;
                                lastTapRow = row;
                                touchStartX = x;
                                touchStartY = y;
                                scrollStartX = panX;
                                scrollStartY = panY;
                                dragging = true;
                                lastTouchX = x;
                                lastTouchY = y;
                                lastEventTime = time;
                                pressArmed = false;
                                handler.sendEmptyMessageDelayed(msgLongPress, 250);
                                return true;
                            }
                        }
                        else if (dragging
                                && (((action == MotionEvent.ACTION_MOVE) && idle)
                                || (action == MotionEvent.ACTION_UP))) {
                            // Panning starts only once endTouch has set idle (movement beyond 10
                            // px), or on release. A fast release flings; anything else sets the
                            // pan to follow the finger and cancels any selection the long press
                            // began.
                            activePointer = MotionEvent.INVALID_POINTER_ID;
                            boolean updated;
                            if (action == MotionEvent.ACTION_UP) {
                                updated = flinger.startFlingFromGesture(touchStartX, touchStartY, x, y,
                                        lastTapTime, time);
                            } else updated = false;
                            if (updated) {
                                continueFling();
                            } else {
                                setPan(scrollStartX + (x - touchStartX),
                                        scrollStartY + (y - touchStartY));
                                grid.findWord(MainView.selCancel, 0, 0, resultBuf);
                                invalidate();
                            }
                            return true;
                        }
                }
            didTouch = false;
        }
        return didTouch;
    }

    /**
     * onDraw reads markColor on every frame, so the change shows from the next draw.
     */
    public void setMarkColor(int value) { markColor = value; }

}
