package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Returns 0 when the theme does not resolve the attribute at all.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute (0 when it is not set). */
    static int getAttrColor(Context context, int attr) {
        // The TypedArray must be recycled; finally does so even when getColor throws.
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A context that applies the given theme over the context's own. */
    static Context getThemePalette(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, used for active icons. */
    static int getIconColor(Context themed) {
        final ColorStateList colors = textColors(themed, android.R.attr.textColorPrimary);
        // Black is used when the theme sets no primary text colour.
        return (colors == null) ? Color.BLACK : colors.getDefaultColor();
    }

    /** The theme's secondary text colour, or the active colour at half its alpha. */
    static int getInactiveIconColor(Context themed, int activeColor) {
        final ColorStateList colors = textColors(themed, android.R.attr.textColorSecondary);
        if (colors != null) {
            return colors.getDefaultColor();
        }
        // The RGB bits are kept and the alpha is halved. For example, 0xFF336699 gives 0x7F336699.
        // Alpha is at most 255, so the shifted value fits in the top byte.
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /**
     * Returns null when the attribute is not set.
     */
    private static ColorStateList textColors(Context themed, int attr) {
        final TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
