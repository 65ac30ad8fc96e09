/*
 * Frame layout that paints a scrim drawable over the window-inset strips along its top, bottom,
 * left and right edges, on top of its children. initAttributes reads the drawable from XML,
 * fitSystemWindows records the insets and turns drawing on, and draw fills the four strips.
 */
package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout which draws a drawable over the areas covered by the
 * window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private      Drawable       scrimDrawable;
    private      Rect           insets;
    private      InsetsCallback insetsCallback;
    /**
     * Reused for every strip, so drawing allocates no rectangles.
     */
    private      Rect           scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the first attribute of the styleable as the scrim, then keeps drawing off until
     * fitSystemWindows supplies insets; if no TypedArray comes back, the scrim stays null.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, ViewAttrs.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(typedArray==null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(0);
        // Recycled once the drawable has been read, because TypedArray instances are pooled.
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable==null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // super draws the children first, so the scrim lands on top of them.
        super.draw(canvas);
        int width  = getWidth();
        int height = getHeight();
        // The side strips run only between the top and bottom strips, so corners are not painted
        // twice. Example: a 1080×1920 view with top 63, bottom 126 and left and right 0 gives a
        // top strip (0,0,1080,63), a bottom strip (0,1794,1080,1920) and empty side strips.
        if(insets!=null && scrimDrawable!=null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges instead of
            // letting them scroll with the content; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top border
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom border
            scrimBounds.set(0, height-insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left border
            scrimBounds.set(0, insets.top, insets.left, height-insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            //Right border
            scrimBounds.set(width-insets.right, insets.top, width, height-insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable!=null) {
            // Lets an animated or stateful scrim invalidate this view; the callback is cleared on
            // detach so the drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable!=null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
