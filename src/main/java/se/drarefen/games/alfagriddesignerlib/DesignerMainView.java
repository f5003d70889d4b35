/*
 * Touch handling for the designer's grid view, replacing MainView's. Every event first goes to
 * endTouch and the scale detector; a cancel, or lifting the tracked pointer, ends the drag. While
 * the grid has a selection, events are passed to grid.findWord and edge areas schedule delayed
 * scroll messages; otherwise a down starts a pan or, on a quick second tap on the same cell,
 * releases the word there, and later moves or an up pan or fling the view. activePointer,
 * dragging, the last-tap fields and the press fields carry state from one event to the next.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import se.drarefen.games.alfagrid.MainView;

public class DesignerMainView extends MainView {

    public DesignerMainView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        endTouch(event);

        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }

        // Masking drops the pointer-index bits, e.g. 0x0106 becomes 6, which is ACTION_POINTER_UP.
        int actionMasked= event.getAction() & MotionEvent.ACTION_MASK;

        if (actionMasked == MotionEvent.ACTION_CANCEL) {

            dragging= false;
            activePointer= -1;

        } else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {

            // Same example: (0x0106 & 0xff00) >> 8 gives pointer index 1.
            int pointerIdx= (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            int pointerId= event.getPointerId(pointerIdx);
            if (pointerId == activePointer) {
                dragging= false;
                activePointer= -1;
            }

        } else if (actionMasked == MotionEvent.ACTION_MOVE ||
            actionMasked == MotionEvent.ACTION_UP) {

            // During a pinch, moves and ups are consumed so they neither pan nor select.
            if (scaleDetector != null) {
                if (scaleDetector.isInProgress()) return true;
            }
        }

        float x, y;

        // Coordinates come from the tracked pointer when there is one; if that pointer is not in
        // this event, the event is not handled.
        if (activePointer != -1) {
            int pointerIdx= event.findPointerIndex(activePointer);
            if (pointerIdx == -1) return false;

            x= event.getX(pointerIdx);
            y= event.getY(pointerIdx);

        } else {
            x= event.getX();
            y= event.getY();
        }

        // With no cell size yet no cell can be worked out, so the event is ignored.
        if (cellSize == 0.0f) return false;

        if (!(actionMasked == MotionEvent.ACTION_MOVE ||
            actionMasked == MotionEvent.ACTION_DOWN ||
            actionMasked == MotionEvent.ACTION_UP)) return false;

        long time= event.getEventTime();

        // Selection mode: the touch drives the word search rather than panning.
        if (grid.hasSelection()) {
            boolean initMsg, doInv;
            initMsg= doInv= false;

            int scrollDirection= 0;

            int toucharea= edgeScrollFlags(x, y);
            if (toucharea != 0) {
                doInv= true;
            }

            scrollDirection= withEdgeBit(toucharea, grid.getDirection());

            int col, row;
            col= row= 0;
            if (x >= 0.0f) {
                col= columnAt(x);
            }
            if (y >= 0.0f) {
                row= rowAt(y);
            }

            boolean allowGreedy= true;
            // A move in an edge area arms a delayed edge scroll. Entering another cell disarms it,
            // so the delay is recomputed from the swipe speed there; a speed of 0 gives a 50 ms
            // delay.
            if (actionMasked == MotionEvent.ACTION_MOVE && doInv) {
                int curCol, curRow;
                curCol= (int)(x / cellSize);
                curRow= (int)(y / cellSize);
                if (curCol != lastCellCol || curRow != lastCellRow) {
                    pressArmed= false;
                }
                if (!pressArmed) {
                    lastCellCol= curCol;
                    lastCellRow= curRow;
                    pressDelay=
                        (int)swipeSpeed(time, x, y);
                    if (pressDelay == 0) {
                        pressDelay= 50;
                    }
                    pressArmed= true;
                    lastTouchX= x;
                    lastTouchY= y;
                    lastEventTime= time;
                }
                initMsg= true;
            }

            // A result of 0 makes this method return false. Result 2 appends the found word and
            // reports it as a message. Result 3 shows the number in resultBuf[0] and, once the puzzle
            // is complete, reports the move count.
            switch (grid.findWord(actionMasked, col, row, resultBuf)) {
            case 0:
                allowGreedy= false;
                break;
            case 1:
                break;
            case 2:
                doInv= true;
                if (grid.hasSelection()) {
                    grid.appendWord(inputCells, inputText);
                    if (listener != null) {
                        listener.onMessage(inputText.toString());
                    }
                }
                break;
            case 3:
                doInv= true;

                inputCells[0]= -1;
                showNumber(x, y, resultBuf[0]);

                if (puzzle != null) {
                    if (puzzle.isComplete() && listener != null) {
                        listener.onIndex(puzzle.getPoints());
                    }
                }
             break;
            }

            // An up ends pointer tracking even in selection mode.
            if (actionMasked == MotionEvent.ACTION_UP) {
                if (activePointer != -1) {
                    activePointer= -1;
                    dragging= false;
                }
            }

            if (doInv) {
                invalidate();
            }

            // The edge-scroll message carries the direction in arg2 and fires after pressDelay.
            if (initMsg) {
                idle= false;
                Message msg= Message.obtain();
                msg.what= msgEdgeScroll;
                msg.arg2= scrollDirection;
                handler.sendMessageDelayed(msg, pressDelay);
            }

            // false only when findWord returned 0.
            return allowGreedy;
        }

        if (actionMasked == MotionEvent.ACTION_DOWN) {

            int pointerId= event.getPointerId(0);
            boolean nodrag= false;
            int mapx, mapy;
            mapx= columnAt(x);
            mapy= rowAt(y);
            if (pointerId != activePointer) {
                long delta= time - lastTapTime;
                // second tap on the same cell counts as a double tap
                if (delta <= 800L &&
                    mapx == lastTapCol &&
                    mapy == lastTapRow) {
                    nodrag= true;
                }
            }

            if (nodrag) {
                dragging= false;
                if (grid.releaseWordAt(mapx, mapy)) {
                    invalidate();
                }
                // Resetting the last tap cell to -1 keeps a third quick tap from counting as
                // another double tap.
                lastTapCol= -1;
                lastTapRow= -1;
            } else {
                // First tap: start a pan drag from the current pan offset and schedule a
                // long-press check after 250 ms.
                idle= false;
                activePointer= pointerId;

                lastTapTime= time;
                lastTapCol= mapx;
                lastTapRow= mapy;

                touchStartX= x;
                touchStartY= y;

                scrollStartX= panX;
                scrollStartY= panY;

                dragging= true;

                lastTouchX= x;
                lastTouchY= y;
                lastEventTime= time;

                pressArmed= false;

                handler.sendEmptyMessageDelayed(msgLongPress, 250L);
            }
            return true;
        }

        if (!dragging) return false;

        // Past this point only an up, or a move while idle is true, moves the view.
        if (!(actionMasked == MotionEvent.ACTION_MOVE && idle) &&
            !(actionMasked == MotionEvent.ACTION_UP)) return false;

        activePointer= -1;

        if (actionMasked == MotionEvent.ACTION_UP) {
            // The fling is measured from the down point and its time, kept in lastTapTime, to this
            // up.
            boolean didFling= flinger.startFlingFromGesture(touchStartX, touchStartY, x, y,
                                    lastTapTime, time);

            if (didFling) {
                continueFling();
                return true;
            }
        }

        // New pan is the pan at down plus the finger's offset, e.g. pan x 10, down at x 100 and
        // now at x 160 gives 70.
        setPan(scrollStartX + (x - touchStartX),
            scrollStartY + (y - touchStartY));

        // After a pan, the grid's word search is sent a cancel.
        grid.findWord(MotionEvent.ACTION_CANCEL, 0, 0, resultBuf);
        invalidate();

        return true;
    }

}
