/*
 * Submits queries to the feed list and checks that each one replaces the fragment with a Search
 * list holding the matching titles. A submitted query is checked in the suggestion provider and
 * replayed by clicking it. The app's search mode decides whether a search field shows in the app
 * bar, and an ACTION_SEARCH intent also opens results.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import org.junit.Test;

import com.daily.science.R;

import app.core.AppTypes.DisplayType;
import app.feed.FeedItemListFragment;

// A submitted query opens the search result list and is kept as a recent suggestion.
public class SearchTest extends AppTestBase {
    /**
     * Submitting must put a new fragment in place of the one it came from; the helper then waits
     * for the results to load.
     */
    private FeedItemListFragment submit(FeedItemListFragment from, String query) {
        from.onQueryTextSubmit(query);
        FeedItemListFragment f = fragment();
        assertNotSame(from, f);
        awaitIdle(f);
        return f;
    }

    @Test
    public void searchFromAllAndModuleLists() {
        addItem(1, "Black hole merger", 1000);
        addItem(1, "Coral reefs", 2000);
        addItem(3, "Black hole images", 3000);
        // The query differs in case from the titles and matches items from feeds 1 and 3. The
        // expected order puts the item added with 3000 ahead of the one added with 1000.
        FeedItemListFragment f = submit(start(null), "black hole");
        assertEquals(DisplayType.Search, f.displayType);
        assertEquals("[Black hole images, Black hole merger]", titles(f).toString());
        // The action bar title shows the query as typed.
        assertEquals("black hole", activity.getSupportActionBar().getTitle().toString());

        f = submit(start(args("Feed", 1)), "coral");
        assertEquals("[Coral reefs]", titles(f).toString());

        // Searching again from a result list with no matches shows the empty view.
        f = submit(f, "nothing like this");
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }

    @Test
    public void suggestionRunsTheQueryAgain() {
        addItem(1, "Volcano erupts", 1000);
        FeedItemListFragment f = submit(start(null), "volcano");
        // Asks the suggestion provider for suggestions with an empty argument; at least one row
        // must come back after the submission above.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.daily.science.suggestion.provider/search_suggest_query"),
                null, null, new String[]{""}, null);
        assertTrue(cursor.moveToFirst());
        // Robolectric's SearchManager gives no searchable info, so the suggestions adapter is set here.
        f.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        // Clicking suggestion 0 must open a fresh result list for the stored term.
        f.onSuggestionClick(0);
        FeedItemListFragment again = fragment();
        assertNotSame(f, again);
        awaitIdle(again);
        assertEquals("volcano", again.searchTerm);
        assertEquals("[Volcano erupts]", titles(again).toString());
    }

    @Test
    public void searchModesAndSearchIntent() {
        FeedItemListFragment f = start(null);
        // Under the default search mode, only the menu item offers search and the app-bar field
        // stays gone.
        assertTrue(f.searchMenuItem.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());

        // The new mode takes effect only after pause and resume.
        app.appConfig.searchMode = 2;
        controller.pause().resume();
        View field = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.performClick();
        // Clicking the app-bar field expands the search menu item's action view.
        assertTrue(f.searchMenuItem.isActionViewExpanded());

        addItem(1, "Solar wind", 1000);
        // The item is added before the intent arrives, so the results must include it.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "solar"));
        FeedItemListFragment result = fragment();
        awaitIdle(result);
        assertEquals("[Solar wind]", titles(result).toString());
    }
}
