/*
 * Calls DatabaseHelper's list queries directly, without starting the activity: items are seeded
 * with addItem and their titles are read back in order through t. The queries read settings
 * changed through app.settings, so each test sets them before querying.
 */
package app;

import static org.junit.Assert.assertEquals;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The list rules of DatabaseHelper: hide read, sort, paging, filtering, ids restriction.
public class DatabaseRulesTest extends AppTestBase {
    private static List<String> t(List<FeedItem> items) {
        List<String> r = new ArrayList<>();
        for (FeedItem i : items)
            r.add(i.getTitle());
        return r;
    }

    @Test
    public void hideReadAndSortShapeLists() {
        DatabaseHelper db = app.databaseHelper;
        db.setItemRead(addItem(1, "a", 1), true);
        addItem(1, "b", 2);
        addItem(3, "c", 3);
        // Sort order 1 is oldest first: a, b, c dated 1, 2, 3 come back ascending, and the read
        // item a is still listed. Once hide read is on, module 1 yields only b, since c belongs to
        // feed 3 and a is read.
        app.settings.setSortOrder(1);
        assertEquals(Arrays.asList("a", "b", "c"), t(db.getAllFeedItems(50, 0)));
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("b"), t(db.getModuleFeedItems(1L, 50, 0)));
    }

    @Test
    public void pagesFollowOnWithoutOverlapOnEqualDates() {
        // All five items share date 7. Pages of 2 at offsets 0, 2 and 4 must join into exactly the
        // full list, so ties need a stable second ordering; the expected e to a is the reverse of
        // insertion order.
        for (String s : new String[]{"a", "b", "c", "d", "e"})
            addItem(1, s, 7);
        List<String> all = t(app.databaseHelper.getAllFeedItems(50, 0));
        List<String> paged = t(app.databaseHelper.getAllFeedItems(2, 0));
        paged.addAll(t(app.databaseHelper.getAllFeedItems(2, 2)));
        paged.addAll(t(app.databaseHelper.getAllFeedItems(2, 4)));
        assertEquals(all, paged);
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), all);
    }

    @Test
    public void deletedInactiveAndPreviewItemsNeverList() {
        addItem(1, "kept", 1);
        app.databaseHelper.setItemDeleted(addItem(1, "deleted", 2), true);
        // Feed -1 marks a preview item. The feed 3 item drops out once module 2 is made inactive.
        addItem(-1, "preview", 3);
        addItem(3, "inactive", 4);
        app.databaseHelper.setModuleActive(2L, false);
        assertEquals(Arrays.asList("kept"), t(app.databaseHelper.getAllFeedItems(50, 0)));
        // A caller's clause that matches every row still returns only "kept", so the deleted,
        // preview and inactive exclusions apply on top of any clause given.
        assertEquals(Arrays.asList("kept"), t(app.databaseHelper.queryFeedItems("IsDeleted = 1 OR 1 = 1", null, 50, 0)));
        app.model.FeedGroupData g = new app.model.FeedGroupData();
        g.feedIds = Arrays.asList(1L, 3L);
        assertEquals(Arrays.asList("kept"), t(app.databaseHelper.getFeedGroupItems(g, 50, 0)));
    }

    @Test
    public void queryIdsRestrictTheWhereClause() {
        FeedItem a = addItem(1, "a", 1);
        app.databaseHelper.setItemStar(addItem(1, "b", 2).getFeedItemId(), true);
        addItem(1, "c", 3);
        // The clause alone would match all three items, but the id list cuts the result to a.
        assertEquals(Arrays.asList("a"), t(app.databaseHelper.queryFeedItems("IsStar = 1 OR IsRead = 0",
                Arrays.asList(a.getFeedItemId()), 50, 0)));
        // An empty id list returns nothing, while a null list leaves the query unrestricted and
        // newest first.
        assertEquals(0, app.databaseHelper.queryFeedItems(null, new ArrayList<>(), 50, 0).size());
        assertEquals(Arrays.asList("c", "b", "a"), t(app.databaseHelper.queryFeedItems(null, null, 50, 0)));
    }
}
