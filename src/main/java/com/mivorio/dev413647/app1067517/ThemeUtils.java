package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

    /** The resource that the theme attribute attr names, 0 when the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of the theme themeRes (white when it sets none). */
    public static int resolveAttrValue(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** A colour as the screens tint their controls with it: at their default opacity 0xdf. */
    public static int getColorValue(int color) {
        return (color & 0x00ffffff) | 0xdf000000;
    }
}
