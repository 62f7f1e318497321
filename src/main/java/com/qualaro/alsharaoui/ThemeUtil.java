/*
 * Turns theme attributes into resource ids and colours, and builds a copy of a context's theme
 * with a style applied over it. The colour lookups share one helper that reads a single attribute
 * through a TypedArray.
 */
package com.qualaro.alsharaoui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The resource id an attribute of the context's theme refers to, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another one yields the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The context's theme with the given style applied on top.
     */
    static Resources.Theme createTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged, and forcing the style lets it
        // override attributes that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The colour with the theme's disabled alpha.
     */
    static int getInactiveColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.3f;
        if (theme.resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // Keeps the red, green and blue bytes and replaces the alpha byte: an alpha of 0.3 gives
        // round(76.5) = 77, so 0xFF2196F3 becomes 0x4D2196F3.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the array is returned even when reading the colour throws.
            array.recycle();
        }
    }
}
