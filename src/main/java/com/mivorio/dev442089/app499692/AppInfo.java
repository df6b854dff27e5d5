package com.mivorio.dev442089.app499692;

import android.content.Context;

/** The app's name and theme colour. */
final class AppInfo {
    private AppInfo() {
    }

    /** The app's label; the theme colour plays no part here. */
    static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /** The theme's colorPrimary. */
    static int getThemeColor(Context context) {
        // Resolves the attribute against the given context's theme, so the colour follows that
        // context.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
