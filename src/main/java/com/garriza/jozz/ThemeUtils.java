package com.garriza.jozz;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Resolves theme attributes to themes and colors.
 */
final class ThemeUtils {

    /**
     * The theme resource an attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The given color at the opacity of the theme's secondary text color, so an inactive control
     * reads as a dimmer version of an active one.
     */
    static int getSecondaryTextColor(Context context, int color) {
        int alpha = Color.alpha(textColor(context, android.R.attr.textColorSecondary)) * Color.alpha(color) / 255;
        return (color & 0x00ffffff) | (alpha << 24);
    }

    private static int textColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
