/*
 * Gives the app one place for theme colors and the dark-mode test. The primary color is read once
 * when the manager is built, then used as the snackbar background with a contrast text color and
 * the accent action color.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.res.Configuration;

import androidx.core.content.ContextCompat;

import com.daily.science.R;
import com.google.android.material.snackbar.Snackbar;

import app.common.ColorUtils;

public class ThemeManager {
    public static class Theme {
        public int ActionBarBgColor;
    }

    private final Context context;
    private final Theme theme = new Theme();

    public ThemeManager(Context context) {
        this.context = context;
        // Read only here, so a color change after construction is not seen by getTheme or
        // styleSnackbar.
        theme.ActionBarBgColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    // The dark theme follows the system's night mode.
    public boolean isDarkTheme() {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public Theme getTheme() {
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(theme.ActionBarBgColor);
        // The text color is derived from the background so it stays legible on the primary color.
        snackbar.setTextColor(ColorUtils.getContrastColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
    }
}
