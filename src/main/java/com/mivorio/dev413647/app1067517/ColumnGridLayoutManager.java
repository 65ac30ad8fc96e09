/*
 * Fits the grid's column count to the width of the RecyclerView it is attached to, while keeping
 * the count requested through setSpanCount as the base for every recalculation. On attach it
 * stores the view weakly and applies calculateSpanCount at once. If the view has no width yet, a
 * one-shot global layout listener repeats the calculation after the next layout pass. When
 * ThemeUtils enables auto columns, the calculation searches upward from the requested count for
 * the column width closest to a reference width.
 */
package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    // Span count last requested through setSpanCount, used as the base for recalculation
    protected int spanCount;

    /**
     * Held weakly so the manager does not keep a detached view alive; it is null while detached,
     * which makes calculateSpanCount return the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Defers calculateSpanCount until the view has been laid out, for the case where it still had
     * zero width on attach.
     */
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            View view = recyclerView;
            // Removing itself first makes the listener fire once; before API 16 the removal method
            // has the older name.
            if (Build.VERSION.SDK_INT < 16) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls super directly so spanCount keeps the requested base; if the width is still
            // zero, calculateSpanCount registers a fresh listener.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Bypasses setSpanCount, so the requested count stays the base for the next
        // recalculation.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Returns originalSpanCount when there is no attached view, the width is zero, or auto columns
     * are off; originalSpanCount must be nonzero because it divides the reference width.
     */
    protected final int calculateSpanCount(int originalSpanCount)
    {
        RecyclerView view = recyclerRef.get();
        if (view == null) {
            return originalSpanCount;
        }
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(view));
            return originalSpanCount;
        }

        Context context = view.getContext();
        if (ThemeUtils.isAutoColumnsEnabled(context)) {
            int columnsMax = 9;

            int viewWidth = view.getWidth();
            int idealWidth = ThemeUtils.getReferenceGridWidth(context) / originalSpanCount;

            int bestSpanCount = originalSpanCount;
            int bestDeviation = Integer.MAX_VALUE;
            int prevDeviation = bestDeviation;

            // Tries counts from originalSpanCount to originalSpanCount + 8. Example: width 1000,
            // reference 600, original 2 gives ideal 300; 2 columns deviate 200, 3 deviate 33, 4
            // deviate 50, which is worse than 33, so 3 is returned.
            for (int i = 0; i < columnsMax; i++) {
                int spanCount = originalSpanCount + i;
                int curSpanDeviation = Math.abs(viewWidth / spanCount - idealWidth);
                // If curSpanDeviation is less than bestDeviation, continue searching for columns
                if (curSpanDeviation < bestDeviation) {
                    bestSpanCount = spanCount;
                    bestDeviation = curSpanDeviation;
                }
                // If curSpanDeviation is greater than prevDeviation, there is no point continuing
                else if (curSpanDeviation > prevDeviation) {
                    return bestSpanCount;
                }

                prevDeviation = curSpanDeviation;
            }

            return bestSpanCount;
        }

        int viewWidth = view.getWidth();

        return originalSpanCount;
    }
}
