/*
 * Checks, through start, which items each display type lists. It also drives the sort dialog, the
 * hide-read and show-read menu entries, scroll paging and the reload on resume. Most cases seed
 * one item per feed, 1 to 6, dated 1 to 6 ms, so the default order puts the newest first.
 */
package app;

import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;

import com.appyet.context.Settings;
import com.appyet.data.FeedItem;
import com.daily.science.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.FeedItemListFragment;

// The lists built on the data layer, run from MainActivity.
public class DataListsTest extends AppTestBase {
    /**
     * Item fN sits in feed N and is dated N, so an expectation such as Module 1 giving f2, f1
     * shows both which feeds the list covers and that it sorts newest first.
     */
    private List<String> list(String type, long moduleId) {
        for (int feed = 1; feed <= 6; feed++)
            addItem(feed, "f" + feed, feed);
        return titles(start(args(type, moduleId)));
    }

    @Test
    public void moduleListsOnlyItsFeeds() {
        assertEquals(Arrays.asList("f2", "f1"), list("Module", 1));
    }

    @Test
    public void feedGroupListsItsJsonFeeds() {
        assertEquals(Arrays.asList("f3", "f1"), list("FeedGroup", 4));
    }

    @Test
    public void feedQueryListsStarred() {
        // The starred item is dated 9 in feed 2; FeedQuery 5 is expected to list it alone, leaving
        // out the six unstarred f items.
        app.databaseHelper.setItemStar(addItem(2, "star", 9).getFeedItemId(), true);
        assertEquals(Arrays.asList("star"), list("FeedQuery", 5));
    }

    @Test
    public void mediaListsItsFeeds() {
        assertEquals(Arrays.asList("f6", "f5"), list("Media", 3));
    }

    @Test
    public void scrollNearEndAppendsNextPage() {
        List<String> expected = new ArrayList<>();
        // 120 items dated 1 to 120. expected runs from i120 down to i21, 100 titles: the first
        // page is the 50 newest, and one scroll past the end adds one more page of 50.
        for (int i = 120; i > 0; i--)
            addItem(1, "i" + i, i);
        for (int i = 120; i > 20; i--)
            expected.add("i" + i);
        FeedItemListFragment f = start(args("Feed", 1));
        assertEquals(expected.subList(0, 50), titles(f));
        f.recyclerView.scrollBy(0, 100000);
        awaitIdle(f);
        assertEquals(expected, titles(f));
    }

    @Test
    public void sortDialogOldestFirstIsKept() {
        addItem(1, "old", 1);
        addItem(3, "new", 2);
        FeedItemListFragment f = start(null);
        // Entry 1 of the sort dialog is "Oldest first". After the click the fragment is looked up
        // again through fragment() instead of reusing f, and the choice is expected to be saved as
        // sort order 1.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oldest first", d.getListView().getAdapter().getItem(1).toString());
        d.getListView().performItemClick(null, 1, 1);
        awaitIdle(fragment());
        assertEquals(Arrays.asList("old", "new"), titles(fragment()));
        assertEquals(1, new Settings(app).getSortOrder());
    }

    @Test
    public void hideThenShowRead() {
        app.databaseHelper.setItemRead(addItem(1, "read", 1), true);
        addItem(1, "unread", 2);
        FeedItemListFragment f = start(null);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        awaitIdle(f);
        assertEquals(Arrays.asList("unread"), titles(f));
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        awaitIdle(f);
        assertEquals(Arrays.asList("unread", "read"), titles(f));
    }

    @Test
    public void resumeReloadsShownItems() {
        FeedItem item = addItem(1, "a", 1);
        FeedItemListFragment f = start(null);
        // Position 0 holds a non-item slot, so position 1 is the first item. The assertion checks
        // the object captured before the pause, so the reload on resume must update the shown
        // instance itself.
        FeedItem shown = f.adapter.getItem(1);
        controller.pause();
        app.databaseHelper.setItemRead(item, true);
        controller.resume();
        awaitIdle(f);
        assertTrue(shown.getIsRead());
    }
}
