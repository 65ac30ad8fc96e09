package com.mivorio.dev413647.app1067517;

/**
 * Styled attribute sets of the app's own views.
 */
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
