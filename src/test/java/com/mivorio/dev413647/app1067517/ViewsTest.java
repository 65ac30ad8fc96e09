/*
 * Robolectric tests with native graphics, so Canvas draws real pixels that can be read back. They
 * cover ScrimInsetsFrameLayout, ColumnGridLayoutManager and DetachingRecyclerView. Each view is
 * built on a plain Activity, and layout() gives it an exact size, since the scrim and grid tests
 * never attach their views to a window.
 */
package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * An empty Activity run up to its resumed state; it supplies the Context and the window used
     * in the detach test.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * EXACTLY specs fix the size whatever the layout params say.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimLayoutPaintsItsDrawableOverTheInsetsAndConsumesThem() {
        // The scrim's drawable is set through its insetForeground attribute, as opaque red.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout scrim = new ScrimInsetsFrameLayout(activity, attrs);
        View child = new View(activity);
        child.setBackgroundColor(Color.WHITE);
        scrim.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout(scrim, 100, 200);

        // Insets of 24 at the top and 48 at the bottom; true means the layout consumed them.
        assertTrue(scrim.fitSystemWindows(new Rect(0, 24, 0, 48)));
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        scrim.draw(new Canvas(bitmap));

        // y=10 lies in the top band 0..24, y=190 in the bottom band 152..200, and y=100 between
        // them, where the white child shows.
        assertEquals(Color.RED, bitmap.getPixel(50, 10));
        assertEquals(Color.RED, bitmap.getPixel(50, 190));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 100));
    }

    @Test
    public void columnGridLayoutManagerAddsColumnsForAWiderList() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        // A width of 2400, twice the reference width.
        layout(list, 2400, 800);

        // The reference width 1200 over 3 columns gives columns of 400: 2400 holds 6 of them.
        manager.onAttachedToWindow(list);
        // onAttachedToWindow is called directly because the list is never attached to a window.
        assertEquals(6, manager.getSpanCount());
        // Attached again, it starts from the 3 columns asked for, not from the 6 it found.
        manager.onAttachedToWindow(list);
        // Same width, so again 6 and not 12.
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An adapter with no items is enough; the test only checks whether the adapter is still
        // set.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // Setting the list as content attaches it to the activity's window.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        // Replacing the content detaches the list, after which its adapter is gone.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }
}
