/*
 * Lets ListView rows be reordered by dragging. A down event on a visible grabber is taken by
 * onInterceptTouchEvent; startDrag then snapshots the row into a bitmap and hides the row, moves
 * shift the bitmap and scroll near the edges, and up or cancel runs endDrag. dragFrom is the
 * shared drag state and is -1 when idle. dispatchDraw paints the copy, and layoutChildren keeps
 * the hidden row in step with recycling. No drag starts until a DropListener is set.
 */
package com.torletro.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torletro.powerdvd.PMA140804_01.R;

/**
 * A list whose rows are dragged by their grabber to a new place. While a row is dragged, a copy
 * of it follows the finger and the row itself is hidden; when the finger is lifted the
 * DropListener is told the row's old and new position (positions of the adapter's data).
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Views a drag starts from: the grabbers of the reorder rows. */
    private static final int[] GRABBER_IDS = {
            R.id.linearLayoutGrabber, R.id.linearLayoutGrabber_video, R.id.linearLayoutGrabber_photo };

    private DropListener dropListener;
    private int dragFrom = -1;       // list position of the dragged row
    /**
     * The child that is hidden right now; layoutChildren swaps it for whichever child now shows
     * position dragFrom.
     */
    private View draggedView = null;
    /**
     * Snapshot of the row, drawn by dispatchDraw; it stays null when the row has no size, and the
     * drag then goes on with nothing drawn.
     */
    private Bitmap dragImage = null;
    private int dragImageTop = 0;
    private int touchOffsetY = 0;    // finger's distance from the dragged row's top
    private final Paint dragPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
        dragPaint.setAlpha(200);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    private static boolean hits(View view, int x, int y) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect.contains(x, y);
    }

    /** Whether (x, y) in the row falls on one of its grabbers. */
    private static boolean onGrabber(View row, int x, int y) {
        for (int id : GRABBER_IDS) {
            View grabber = row.findViewById(id);
            if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Adds up left and top along the parent chain to get the grabber's place in row
            // coordinates: a grabber at left 10 inside a layout at left 300 sits at 310.
            int left = 0;
            int top = 0;
            // the grabber is inside the row, so its parents lead up to the row
            for (View v = grabber; v != row; v = (View) v.getParent()) {
                left += v.getLeft();
                top += v.getTop();
            }
            if (x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private boolean startDrag(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int position = pointToPosition(x, y);
        // Only data rows can be dragged: with one header, one footer and 10 items in all,
        // positions 1 to 8 qualify.
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || !hits(row, x, y) || !onGrabber(row, x - row.getLeft(), y - row.getTop())) {
            return false;
        }
        dragFrom = position;
        draggedView = row;
        // Kept so that the copy stays at the same spot under the finger as it moves.
        touchOffsetY = y - row.getTop();
        dragImageTop = row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragImage));
        }
        // INVISIBLE rather than GONE, so the row keeps its space and the rows around it do not
        // shift.
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    private void moveDrag(int y) {
        dragImageTop = y - touchOffsetY;
        // scroll when the finger nears the top or bottom edge
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy(-edge / 2, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 2, 50);
        }
        invalidate();
    }

    /** The data position the row is dropped at: the row under the dragged copy's middle. */
    private int dropPosition(int y) {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        // The middle of the dragged copy: a finger at 430, an offset of 30 and a row height of 80
        // give 400 + 40 = 440.
        int middle = y - touchOffsetY + (draggedView != null ? draggedView.getHeight() / 2 : 0);
        int position = pointToPosition(getWidth() / 2, middle);
        if (position == INVALID_POSITION) {
            // When the point is off every row, a point above the first visible child counts as the
            // first data row and anywhere else, such as empty space below the rows, as the last.
            position = middle < 0 || (getChildCount() > 0 && middle < getChildAt(0).getTop()) ? first : last;
        }
        // Clamped to the data rows and made header-free: with one header, list position 4 becomes
        // data position 3.
        return Math.max(first, Math.min(last, position)) - first;
    }

    private void endDrag(int y, boolean drop) {
        int from = dragFrom - getHeaderViewsCount();
        int to = drop ? dropPosition(y) : from;
        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);
        }
        draggedView = null;
        dragFrom = -1;
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
        invalidate();
        // The listener runs only after the drag state is cleared and the row is shown again, so a
        // relayout it causes cannot hide a row through layoutChildren.
        if (drop && dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down event here keeps child views from claiming the gesture, and the list
        // keeps intercepting for as long as a drag is on.
        if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null && startDrag(event)) {
            return true;
        }
        return dragFrom != -1 || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == -1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null && startDrag(event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag(y);
                break;
            case MotionEvent.ACTION_UP:
                endDrag(y, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(y, false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, getPaddingLeft(), dragImageTop, dragPaint);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // a recycled row may now stand where the dragged one was
        if (draggedView != null && dragFrom != -1) {
            draggedView.setVisibility(View.VISIBLE);
            View row = getChildAt(dragFrom - getFirstVisiblePosition());
            if (row != null) {
                row.setVisibility(View.INVISIBLE);
            }
            draggedView = row;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (dragFrom != -1) {
            // Ends without a drop, so the bitmap is recycled and the listener is not called.
            endDrag(0, false);
        }
        super.onDetachedFromWindow();
    }
}
