/*
 * Drives the feed list fragment under Robolectric through its layouts, paging, the layout picker,
 * taps, bar hiding, rotation, bottom sheet states, navigation and low memory. Helpers fill module
 * 1 with items and open its list, run the main looper until the list settles, and send synthetic
 * drags to the RecyclerView. Most checks read the grid's span count and the positions of null
 * entries in the adapter's item list, as reported by ListRulesTest.nulls.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.daily.science.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import app.feed.FeedItemListFragment;
import app.feed.LayoutPickerFragment;

// The list screen: layouts, paging, layout switch, taps, bars, rotation, bottom sheet, host callbacks, low memory.
public class ListScreenTest extends AppTestBase {
    /**
     * Reads the column count from the list's layout manager; the cast holds only while the
     * fragment uses a GridLayoutManager for every layout.
     */
    static int span(FeedItemListFragment f) {
        return ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * Items are added before the list starts so its first load sees them; titles run "Item 0",
     * "Item 1", … and the numbers run 1000, 1001, ….
     */
    FeedItemListFragment module(int n) {
        for (int i = 0; i < n; i++)
            addItem(1, "Item " + i, 1000 + i);
        return start(args("Module", 1));
    }

    void settle(FeedItemListFragment f) {
        // Advances the main looper's clock by one second so posted and delayed work runs, then
        // waits for the fragment to go idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitIdle(f);
    }

    void drag(FeedItemListFragment f, int from, int to) {
        long t = SystemClock.uptimeMillis();
        // Seven events 10 ms apart: action 0 (down) at step 0, action 1 (up) at step 6 and action
        // 2 (move) in between. The y value moves linearly, so a drag from 700 to 100 gives 700,
        // 600, …, 100.
        for (int i = 0; i <= 6; i++)
            f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? 0 : i == 6 ? 1 : 2, 100, from + (to - from) * i / 6, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void eachLayoutShowsItsItemLayoutAndColumns() {
        // The empty name comes last and is expected to give one column. The cols entry at the same
        // index is that layout's expected span.
        String[] names = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
                "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", ""};
        int[] cols = {3, 3, 2, 1, 1, 1, 2, 3, 1, 2, 3, 1, 1};
        addItem(1, "Comet seen", 1000);
        for (int i = 0; i < names.length; i++) {
            app.databaseHelper.setModuleLayout(1L, names[i]);
            FeedItemListFragment f = start(args("Module", 1));
            assertEquals(names[i], cols[i], span(f));
            // Position 1 is read because position 0 holds a null entry, which the nulls lists in
            // the other tests also start with.
            View row = f.recyclerView.findViewHolderForAdapterPosition(1).itemView;
            assertEquals(names[i], List.of("Comet seen"), shownTexts(row.findViewById(R.id.feeditem_title)));
            // The description view is expected to be absent exactly for the first three layouts:
            // GRID, GRID_COMPACT and TILE.
            assertEquals(names[i], i < 3, row.findViewById(R.id.feeditem_description) == null);
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        FeedItemListFragment f = module(65);
        // Only 50 of the 65 items arrive on the first load; scrolling far past the end brings in
        // the remaining 15.
        assertEquals(50, titles(f).size());
        f.recyclerView.scrollBy(0, 100000);
        awaitIdle(f);
        assertEquals(65, titles(f).size());
        List<Integer> nulls = ListRulesTest.nulls(f.adapter.getItems());
        // After the first null, the later nulls fall every 11 positions starting at 2: index 1
        // gives 2, and index 2 gives 13.
        for (int i = 1; i < nulls.size(); i++)
            assertEquals(2 + 11 * (i - 1), (int) nulls.get(i));
    }

    // Opens the layout picker from the menu and picks its first layout (GRID); says whether the menu showed it.
    boolean pickFirstLayout(FeedItemListFragment f) {
        // Rebuilds the menu so the shadow's options menu reflects the fragment's current state
        // before the layout item is looked up.
        activity.invalidateOptionsMenu();
        android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_layout);
        f.onOptionsItemSelected(item);
        fragment();
        LayoutPickerFragment picker = (LayoutPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("layoutPickerFragment");
        ((ViewGroup) ((ViewGroup) picker.getView()).getChildAt(0)).getChildAt(0).performClick();
        settle(f);
        // Visibility is read after the pick; false means the menu hid the layout entry for this
        // list.
        return item.isVisible();
    }

    @Test
    public void layoutPickerSwitchesTheLayoutForGood() {
        FeedItemListFragment f = module(3);
        assertTrue(pickFirstLayout(f));
        assertEquals(3, span(f));
        // With three items in GRID, null entries sit at 0 and at 4, right after items 1 to 3.
        assertEquals(List.of(0, 4), ListRulesTest.nulls(f.adapter.getItems()));
        // A refresh must keep the picked layout, and the module row must store it.
        f.startRefreshTask();
        settle(f);
        assertEquals(3, span(f));
        assertEquals(List.of(0, 4), ListRulesTest.nulls(f.adapter.getItems()));
        assertEquals("GRID", app.databaseHelper.getModule(1L).getLayout());
    }

    @Test // Lists with no module: search results from the All list offer no switch; a failed preview keeps one column
    public void layoutSwitchWithoutAModule() {
        addItem(1, "Comet seen", 1000);
        // The search is submitted from the All list, so the list that shows afterwards has no
        // module behind it.
        start(null).onQueryTextSubmit("comet");
        FeedItemListFragment f = fragment();
        awaitIdle(f);
        assertFalse(pickFirstLayout(f));
        android.os.Bundle b = args("Preview", 0);
        b.putString("PreviewLink", "http://127.0.0.1:1/");
        f = start(b);
        assertTrue(pickFirstLayout(f));
        assertEquals(1, span(f));
    }

    @Test
    public void tapOpensTheItemsLink() {
        addItem(1, "Comet seen", 1000);
        FeedItemListFragment f = start(null);
        f.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected link is the one addItem gave the item "Comet seen".
        assertEquals("http://127.0.0.1/Comet-seen", intent.getDataString());
    }

    @Test
    public void barsFollowScrollingAndAppBarShowsOnResume() {
        FeedItemListFragment f = module(40);
        // Dragging from 700 to 100 scrolls the list forward and should hide both bars. Pausing and
        // resuming brings the app bar back, and dragging back down shows the bottom bar.
        drag(f, 700, 100);
        assertFalse(activity.isBottomBarShown());
        assertTrue(activity.isAppBarHidden());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isAppBarHidden());
        drag(f, 100, 700);
        assertTrue(activity.isBottomBarShown());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void rotationLaysTheListOutAgain() {
        app.databaseHelper.setModuleLayout(1L, "GRID");
        FeedItemListFragment f = module(40);
        assertEquals(3, span(f));
        // With 40 items in portrait GRID, null entries sit at 0, 4, 20 and 36.
        assertEquals(List.of(0, 4, 20, 36), ListRulesTest.nulls(f.adapter.getItems()));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        // The configuration change keeps the same fragment instance while the span changes from 3
        // to 6 and the nulls move.
        assertSame(f, fragment());
        assertEquals(6, span(f));
        assertEquals(List.of(0, 7, 38), ListRulesTest.nulls(f.adapter.getItems()));
    }

    @Test
    public void collapsedOrHiddenBottomSheetRefreshes() {
        FeedItemListFragment f = module(1);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        int[] states = {BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN};
        for (int state : states) {
            // Each state gets a newer item before the sheet moves, so the title can only appear if
            // collapsing or hiding the sheet reloads the list.
            addItem(1, "Late " + state, 5000 + state);
            sheet.setState(state);
            settle(f);
            assertTrue(titles(f).contains("Late " + state));
        }
    }

    @Test
    public void upAndBackLeaveAnOpenedList() {
        start(args("Module", 1));
        for (int i = 0; i < 2; i++) {
            activity.openModule("Module", 2L, null, true, true);
            assertEquals(2L, (long) fragment().moduleId);
            // The first pass leaves module 2 with up navigation and the second with back. Both
            // must land on module 1 without finishing the activity.
            if (i == 0)
                activity.onSupportNavigateUp();
            else
                activity.onBackPressed();
            assertEquals(1L, (long) fragment().moduleId);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lowMemoryClearsTheViewPool() {
        FeedItemListFragment f = module(1);
        // One view holder of type 1 goes into the app's shared pool, so the count before
        // onLowMemory is 1 and after it is 0.
        app.recycledViewPool.putRecycledView(f.adapter.createViewHolder(f.recyclerView, 1));
        assertEquals(1, app.recycledViewPool.getRecycledViewCount(1));
        activity.onLowMemory();
        assertEquals(0, app.recycledViewPool.getRecycledViewCount(1));
    }
}
