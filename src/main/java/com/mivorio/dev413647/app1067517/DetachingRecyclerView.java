/*
 * Drops its adapter each time the view leaves its window.
 */
package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Removes the <code>Adapter</code> from this <code>RecyclerView</code> when the view is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // With null and true, the current item views are removed and recycled; nothing restores
        // the adapter, so it must be set again after reattaching.
        swapAdapter(null, true);
    }
}
