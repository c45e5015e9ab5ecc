/*
 * Applies one of the app's styles and, for every variant except the transparent one, colours the
 * status and navigation bars with a darker shade of the given colour through setNavAndStatusBar
 * and darkenColor. The theme takes effect only if applied before the activity creates its views.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

// Sets the app's no-action-bar themes and colours the status and navigation bars.
public class ThemeSetter {

    public static void setThemeNoTitlebar(Activity activity, String color) {
        activity.setTheme(R.style.Theme_Wac_NoTitlebar);
        setNavAndStatusBar(activity, color);
    }

    public static void setThemeNoTitlebarDark(Activity activity, String color) {
        activity.setTheme(R.style.Theme_Wac_NoTitlebarDark);
        setNavAndStatusBar(activity, color);
    }

    public static void setThemeFullscreen(Activity activity, String color) {
        activity.setTheme(R.style.Theme_Wac_Fullscreen);
        setNavAndStatusBar(activity, color);
    }

    public static void setThemeFullscreenTV(Activity activity, String color) {
        activity.setTheme(R.style.Theme_Wac_FullscreenTV);
        setNavAndStatusBar(activity, color);
    }

    public static void setThemeTransparentNoTitlebar(Activity activity, String color) {
        // Only the theme is set; color is not read and the bars keep their defaults.
        activity.setTheme(R.style.Theme_Wac_Transparent);
    }

    public static void setNavAndStatusBar(Activity activity, String color) {
        int barColor = Color.parseColor(darkenColor(color));
        Window window = activity.getWindow();
        // The window must draw its own system bar backgrounds, or the bar colours below are not
        // shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);
    }

    // Returns the colour with each channel scaled to 80%, as #rrggbb.
    public static String darkenColor(String color) {
        int c = Color.parseColor(color);
        int r = (int) (Color.red(c) * 0.8f);
        int g = (int) (Color.green(c) * 0.8f);
        int b = (int) (Color.blue(c) * 0.8f);
        // The cast truncates and any alpha is dropped: #ff9800 gives 204, 121 and 0, written as
        // "#cc7900".
        return String.format("#%02x%02x%02x", r, g, b);
    }
}
