/*
 * Keeps the user's list preferences in a private SharedPreferences file and mirrors them in
 * fields. load copies the stored values into the fields and falls back to the same defaults as the
 * field initialisers. Each setter updates its field and writes it back in the background with
 * apply. The getters never touch storage, so a value written to the file by other code shows only
 * after the next load.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String PREFS_NAME = "settings";
    private static final String KEY_DEFAULT_LAYOUT = "DefaultLayout";
    private static final String KEY_HIDE_READ = "HideRead";
    private static final String KEY_SORT_ORDER = "SortOrder";
    private static final String KEY_MARK_UNREAD_ON_STAR = "MarkUnreadOnStar";
    private static final String KEY_CONFIRM_MARK_ALL_READ = "ConfirmMarkAllRead";

    private final SharedPreferences prefs;

    /**
     * Defaults that hold before load and whenever a key is missing.
     */
    private String defaultLayout = "LIST";
    private boolean hideRead = false;
    private int sortOrder = 0; // 0 newest first, 1 oldest first
    private boolean markUnreadOnStar = false;
    private boolean confirmMarkAllRead = true;

    public Settings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loads at once, so the getters are valid right after construction.
        load();
    }

    public void load() {
        defaultLayout = prefs.getString(KEY_DEFAULT_LAYOUT, "LIST");
        hideRead = prefs.getBoolean(KEY_HIDE_READ, false);
        sortOrder = prefs.getInt(KEY_SORT_ORDER, 0);
        markUnreadOnStar = prefs.getBoolean(KEY_MARK_UNREAD_ON_STAR, false);
        confirmMarkAllRead = prefs.getBoolean(KEY_CONFIRM_MARK_ALL_READ, true);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply writes in the background, but the field already holds the new value, so the
        // getters see it at once.
        prefs.edit().putBoolean(KEY_HIDE_READ, hideRead).apply();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt(KEY_SORT_ORDER, sortOrder).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public void setMarkUnreadOnStar(boolean markUnreadOnStar) {
        this.markUnreadOnStar = markUnreadOnStar;
        prefs.edit().putBoolean(KEY_MARK_UNREAD_ON_STAR, markUnreadOnStar).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public void setConfirmMarkAllRead(boolean confirmMarkAllRead) {
        this.confirmMarkAllRead = confirmMarkAllRead;
        prefs.edit().putBoolean(KEY_CONFIRM_MARK_ALL_READ, confirmMarkAllRead).apply();
    }
}
