/*
 * Tests the pieces the list rests on directly: placeholder insertion on a plain list, the
 * adapter's view types and span sizes under the GRID and LIST layouts, and the endless-scroll
 * listener driven by a stubbed GridLayoutManager. nulls returns the indices of null entries, which
 * are the placeholder slots.
 */
package app;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.GridLayoutManager;

import com.daily.science.R;
import com.appyet.data.FeedItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.feed.EndlessScrollListener;
import app.feed.FeedItemListFragment;

// Rules the list jobs rest on: placeholder spacing, view types, span sizes, endless-scroll threshold.
public class ListRulesTest extends AppTestBase {
    static List<Integer> nulls(List<?> list) {
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == null)
                at.add(i);
        return at;
    }

    @Test
    public void placeholderSpacingFollowsTheLayout() {
        FeedItemListFragment f = start(args("Module", 1));
        String[] names = {"LIST", "GRID", "TILE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_FLAT_X3"};
        String[] want = {"[1, 12, 23]", "[3, 19]", "[2, 13, 24]", "[2, 13, 24]", "[3, 19]"};
        for (int i = 0; i < names.length; i++) {
            f.module.setLayout(names[i]);
            // 25 copies of one item plus a null at index 5. That index appears in no expected set,
            // so an existing null does not survive, and the new nulls are spaced by layout: LIST
            // 1, 12, 23 (every 11), GRID 3, 19 (every 16).
            List<FeedItem> items = new ArrayList<>(Collections.nCopies(25, new FeedItem()));
            items.add(5, null);
            f.insertPlaceholders(items, true, false);
            assertEquals(names[i], want[i], nulls(items).toString());
        }
    }

    @Test
    public void slotsSpanTheRowAndMediaTakesTheAltLayout() {
        // Each entry is viewType:spanSize for one position. Under GRID, the header and the
        // trailing -1 slot take 3 spans and each item 1, and the media item keeps type 1. Under
        // LIST, the media item at position 1 takes type 2.
        String[] want = {"0:3 1:1 1:1 1:1 -1:3 ", "0:1 2:1 -1:1 1:1 1:1 "};
        for (int i = 0; i < 3; i++)
            addItem(1, "Item " + i, 1000 + i);
        for (int k = 0; k < 2; k++) {
            app.databaseHelper.setModuleLayout(1L, k == 0 ? "GRID" : "LIST");
            FeedItemListFragment f = start(args("Module", 1));
            f.adapter.getItem(1).setEnclosureLink("http://127.0.0.1/a.mp3");
            GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanSizeLookup();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < f.adapter.getItemCount(); i++)
                s.append(f.adapter.getItemViewType(i)).append(':').append(spans.getSpanSize(i)).append(' ');
            assertEquals(want[k], s.toString());
        }
    }

    @Test
    public void endlessScrollAsksOnceWithinFiveRowsOfTheEnd() {
        // Item count and last visible position, read by the overridden methods of the stubbed
        // manager.
        int[] lm = {100, 0};
        GridLayoutManager glm = new GridLayoutManager(app, 2) {
            public int getItemCount() { return lm[0]; }
            public int findLastVisibleItemPosition() { return lm[1]; }
        };
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener l = new EndlessScrollListener(glm) {
            public void onLoadMore(int page) { pages.add(page); }
        };
        // Each step is {count, last visible, dy}. With two spans, five rows is ten positions: 89
        // of 100 asks nothing and 90 asks page 1, and 99 asks nothing while that load is pending.
        // With count 150, 139 asks nothing, dy 0 is ignored, and 140 asks page 2. When the count
        // drops to 20, paging restarts at page 1.
        int[][] steps = {{100, 89, 1}, {100, 90, 1}, {100, 99, 1}, {150, 139, 1}, {150, 149, 0}, {150, 140, 1}, {20, 10, 1}};
        for (int[] s : steps) {
            lm[0] = s[0];
            lm[1] = s[1];
            l.onScrolled(null, 0, s[2]);
        }
        assertEquals(List.of(1, 2, 1), pages);
    }
}
