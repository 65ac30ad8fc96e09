package com.mivorio.dev413647.app1067517;

import android.content.Context;

/**
 * Theme and layout values that ship with the app.
 */
public final class ThemeUtils {
    public static boolean isAutoColumnsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.auto_columns);
    }

    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_grid_width);
    }
}
