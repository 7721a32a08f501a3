package com.appyet.context;

import android.content.Context;

import com.daily.science.R;

public class AppConfig {
    // 1: a search icon in the menu; 2: a search field in the app bar.
    public int searchMode;

    public AppConfig(Context context) {
        searchMode = context.getResources().getInteger(R.integer.search_mode);
    }

    public int getSearchMode() {
        return searchMode;
    }
}
