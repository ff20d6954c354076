/*
 * Handles touches itself only while dragging is enabled. A down records the row under the finger
 * and schedules startDrag after the long-press timeout, movement beyond the touch slop cancels
 * that, and a lift after the drag began reports the source and drop rows to the listener. All
 * other touches go to ListView, so scrolling and clicks work as usual. Nothing is reordered here:
 * callers move the adapter's item and then call moveItem so the checked states follow.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place: a long press starts the drag and lifting the
 * finger drops the row where it is, which the drop listener is told (from, to). The adapter moves
 * the item; moveItem then moves its checked state along.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    private boolean dragEnabled;
    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private float downY;
    private boolean dragging;
    /**
     * Runs on the UI thread after the long-press timeout. A down outside any row leaves dragFrom
     * invalid, so no drag starts from there.
     */
    private final Runnable startDrag = () -> dragging = dragFrom != INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // INVALID_POSITION when the down lands between rows or beyond them.
                dragFrom = pointToPosition((int) event.getX(), (int) event.getY());
                downY = event.getY();
                dragging = false;
                postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Once dragging, moves are consumed, so the list neither scrolls nor tracks a
                    // press.
                    return true;
                }
                // Moving before the long press scrolls the list instead.
                if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(startDrag);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Removed first, so a lift before the timeout can never start a drag afterwards.
                removeCallbacks(startDrag);
                if (dragging) {
                    dragging = false;
                    int to = dropPosition((int) event.getX(), (int) event.getY());
                    if (dropListener != null && to != INVALID_POSITION) {
                        dropListener.onDrop(dragFrom, to);
                    }
                    // Returning true without calling super skips the list's own handling of the
                    // lift, so the drop does not also count as a click on the row.
                    cancelLongPress();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                dragging = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    /** The row under the finger; above or below the rows, the first or last one shown. */
    private int dropPosition(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            // Example: with rows 5 to 12 shown, a lift above the first row's top gives 5, and a
            // lift below the rows or in a gap between them gives 12.
            position = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return position;
    }

    /** Moves the checked state of the row at from to to, shifting the rows between. */
    public void moveItem(int from, int to) {
        // Example: moving from 1 to 3 with checked states a,b,c,d at 0..3 gives row 1 c and row 2
        // d, then row 3 b, for a,c,d,b; this is the same shift the adapter makes for the item.
        boolean moved = isItemChecked(from);
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            setItemChecked(i, isItemChecked(i + step));
        }
        setItemChecked(to, moved);
    }
}
