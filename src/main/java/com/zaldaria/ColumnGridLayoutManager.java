package com.zaldaria;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Sets the column count to an optimal value based on screen
 * size and RecyclerView width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the manager from holding the view alive. After detach it is empty,
     * and calculateSpanCount returns its input.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Calculates the number of columns that will be displayed for this LayoutManager.
     * @param columns The non-zero, positive number of columns to be used, if
     *                calculating columns is not possible.
     * @return The number of columns to use in RecyclerView.
     */
    protected final int calculateSpanCount(int columns) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            // This shouldn't ever happen, but just in case,...
            return columns;
        }

        // Unless the width is known and the device is a phone, the requested count is returned
        // unchanged.
        int newSpanCount = columns;
        if (recycler.getWidth() == 0) {
            // The recycler's width hasn't yet been laid out. Register a
            // GlobalLayoutListener that will recalculate the column count
            // when the RecyclerView size has been established.
            recycler.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutListener(recycler));
        } else if (DeviceUtils.isPhone(recycler.getContext())) {
            // W denotes the width of the view and C the desired cell (column) width,
            // i.e. the screen width divided by the requested number of columns.
            // Find the column count k for which W/k is closest to C.

            int W = recycler.getWidth(),
                    C = DeviceUtils.getScreenWidth(recycler.getContext());
            // C is the target cell width. For example, a screen of 1080 with columns 2 gives C
            // 540. With W 1000, k=2 gives 500 (distance 40) and k=3 gives 333 (distance 207), so
            // the loop stops at 2. columns must be positive.
            C /= columns;
            int minDist = Integer.MAX_VALUE, oldMinDist;
            final int COLUMNS_CAP = 9; // Number of column counts to try.
            for (int i = 0; i < COLUMNS_CAP; i++) {
                // Try columns, columns+1, ..., columns+COLUMNS_CAP-1 and find
                // which one gives a cell width W/k closest to C.
                int k = columns + i, dist;
                oldMinDist = minDist;
                dist = Math.abs((W / k) - C);
                if (dist < minDist) {
                    minDist = dist;
                    newSpanCount = k;
                } else if (dist > oldMinDist) {
                    // We've found a local minimum.
                    break;
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // Need a reference to the recycler for getting its width.
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        int newSpanCount = calculateSpanCount(columns);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        // Remove the reference to the RecyclerView.
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // columns tracks the applied count. Calculation only tries counts from columns upward, so
        // a recalculation can keep or raise the count but never lower it.
        columns = spanCount;
    }

    /**
     * Recalculates the span count once the RecyclerView has been laid out
     * and its width is known.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is deprecated from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed before recalculating so it fires only once per
                // registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Adjust the column count based on RecyclerView's width
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            int newSpanCount = calculateSpanCount(columns);
            // When this manager is the layout manager, the overridden setSpanCount also updates
            // columns.
            layoutManager.setSpanCount(newSpanCount);
        }
    }

}
