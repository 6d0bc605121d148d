/*
 * Stand-in for the wearable UI library's GridViewPager (not served here): shows one page of its
 * adapter at a time from row 0, column 0; a horizontal swipe moves along the row's columns and a
 * vertical swipe moves between rows, to the first column.
 */
package android.support.wearable.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private FragmentGridPagerAdapter mAdapter;
    private int mRow;
    private int mCol;

    private final GestureDetector mDetector;

    public GridViewPager(Context context) {
        super(context);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                float dx = up.getX() - down.getX();
                float dy = up.getY() - down.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    return moveTo(mRow, mCol + (dx < 0 ? 1 : -1));
                }
                return moveTo(mRow + (dy < 0 ? 1 : -1), 0);
            }
        });
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        moveTo(0, 0);
    }

    private boolean moveTo(int row, int col) {
        if (row < 0 || row >= mAdapter.getRowCount() || col < 0 || col >= mAdapter.getColumnCount(row)) {
            return false;
        }
        mRow = row;
        mCol = col;
        mAdapter.showPage(this, row, col);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A swipe turns the page; the page under it sees the gesture cancelled, not clicked.
        if (mAdapter != null && mDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
