/*
 * Starts the list with no arguments and checks that it shows the All display, with items from
 * several feeds, or the empty view when there are none.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.List;

import app.core.AppTypes.DisplayType;
import app.feed.FeedItemListFragment;

// The launcher opens MainActivity, which lists all items.
public class StartTest extends AppTestBase {
    @Test
    public void launcherListsAllItems() {
        addItem(1, "Comet seen", 1000);
        addItem(3, "Mars dust", 2000);
        FeedItemListFragment f = start(null);
        assertEquals(DisplayType.All, f.displayType);
        List<String> shown = shownTexts(f.recyclerView);
        // Items from feeds 1 and 3 both appear, so the All list is not limited to one feed.
        assertTrue(shown.toString(), shown.contains("Comet seen") && shown.contains("Mars dust"));
        assertEquals(View.GONE, f.emptyView.getVisibility());
    }

    @Test
    public void emptyDatabaseShowsEmptyView() {
        FeedItemListFragment f = start(null);
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }
}
