package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

// Recent search queries, offered as suggestions in the search view.
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.daily.science.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
