package com.cytabex.appssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the screens' colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, 0 when it is unset. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the given theme. */
    public static int getTextColor(Context context, int themeId) {
        TypedArray array = context.obtainStyledAttributes(themeId, new int[] {android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The accent for controls drawn in that text colour: the colour, made opaque. */
    public static int deriveAccentColor(int textColor) {
        return textColor | 0xFF000000;
    }
}
