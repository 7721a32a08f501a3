/*
 * Exercises the per-item actions of the long-press bottom sheet and of the fragment's context
 * menu, checking the results by re-reading items from the database. add seeds an item dated 1000
 * and, given a duration, a media enclosure. sheet long-presses the row at the item's adapter
 * position and returns the sheet view, and tap clicks the entry whose text equals a string
 * resource. Field f must be set through start before sheet, tap, pos or select are used.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.data.FeedItem;
import com.daily.science.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.feed.FeedItemListFragment;
import app.widget.MenuBottomSheetDialog;
import f.h.a.d.MenuSheetView;

// The long-press item sheet and the context menu run the item tasks; the sheet shows only allowed entries.
public class ItemSheetTest extends AppTestBase {
    private FeedItemListFragment f;

    /**
     * With a null duration the item stays plain. Otherwise the SQL also sets an enclosure link, so
     * the sheet offers media entries.
     */
    private FeedItem add(long feed, String title, Integer duration) {
        FeedItem i = addItem(feed, title, 1000);
        if (duration != null)
            app.databaseHelper.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink='http://127.0.0.1/a.mp3',"
                    + " EnclosureDuration=" + duration + " WHERE FeedItemId=" + i.getFeedItemId());
        return i;
    }

    /**
     * Reads the stored row afresh, so the assertions see what the background tasks wrote rather
     * than the in-memory item.
     */
    private FeedItem db(FeedItem i) {
        return app.databaseHelper.reloadFeedItems(List.of(i)).get(0);
    }

    /**
     * Skips null placeholder slots. The loop has no bound, so a title that is not listed ends in
     * an IndexOutOfBoundsException rather than a return.
     */
    private int pos(String title) {
        List<FeedItem> items = f.adapter.getItems();
        for (int p = 0; ; p++)
            if (items.get(p) != null && items.get(p).getTitle().equals(title))
                return p;
    }

    private MenuSheetView sheet(String title) {
        assertTrue(f.recyclerView.findViewHolderForAdapterPosition(pos(title)).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MenuBottomSheetDialog && d.isShowing());
        // The sheet's content is the first child of the design_bottom_sheet container.
        return (MenuSheetView) ((ViewGroup) d.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
    }

    /**
     * Clicks every entry whose text matches. If none matches, nothing happens and the caller's
     * following await times out.
     */
    private void tap(String title, int entry) {
        MenuSheetView s = sheet(title);
        for (int i = 0; i < s.getChildCount(); i++)
            if (((TextView) s.getChildAt(i)).getText().toString().equals(f.getString(entry)))
                s.getChildAt(i).performClick();
    }

    private void played(FeedItem i, int position, boolean read) {
        tap(i.getTitle(), R.string.sheet_toggle_played);
        // Waits until both the stored position and the read flag have reached the expected values.
        await(() -> db(i).getEnclosureCurrentPosition() == position && db(i).getIsRead() == read);
    }

    private void noDelete() {
        // The tests then expect Delete to be hidden for feed 1 items and still offered for items
        // of feeds 2 and 3.
        app.metadata.MetadataModuleFeeds.get(0).IsAllowDelete = false;
    }

    @Test
    public void sheetTogglesReadAndStarMarkingUnread() {
        FeedItem i = add(1, "Comet", null);
        // With this setting, starring a read item also clears its read flag, which is why the
        // second await checks both.
        app.settings.setMarkUnreadOnStar(true);
        f = start(args("Module", 1));
        tap("Comet", R.string.sheet_toggle_read);
        await(() -> db(i).getIsRead());
        tap("Comet", R.string.sheet_toggle_star);
        await(() -> db(i).getIsStar() && !db(i).getIsRead());
    }

    @Test
    public void sheetTogglesPlayedWithAndWithoutDuration() {
        FeedItem a = add(5, "Show A", 300), b = add(5, "Show B", 0);
        f = start(args("Module", 3));
        // With duration 300, marking played stores position 300 and read, and unmarking resets to
        // 0 and unread. With duration 0, the played position becomes 1.
        played(a, 300, true);
        played(a, 0, false);
        played(b, 1, true);
        played(b, 0, false);
    }

    @Test
    public void sheetDeleteThenUndo() {
        FeedItem i = add(1, "Comet", null);
        f = start(args("Module", 1));
        tap("Comet", R.string.sheet_delete);
        await(() -> db(i).getIsDeleted() && !titles(f).contains("Comet"));
        TextView undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Undo", undo.getText().toString());
        undo.performClick();
        await(() -> !db(i).getIsDeleted());
        // After the undo, a second of looper time and awaitIdle let the list reload finish before
        // "Comet" is expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitIdle(f);
        assertTrue(titles(f).contains("Comet"));
    }

    @Test
    public void gotoChannelFromFeedQueryOpensItsModule() {
        FeedItem i = add(3, "Mars", null);
        app.databaseHelper.setItemStar(i.getFeedItemId(), true);
        f = start(args("FeedQuery", 5));
        tap("Mars", R.string.sheet_goto_channel);
        // Going to the channel replaces the fragment, so the test waits for a different instance
        // and then points f at it. Feed 3 is expected to belong to module 2.
        await(() -> fragment() != f);
        awaitIdle(f = fragment());
        assertEquals(Long.valueOf(2), f.moduleId);
        assertEquals(List.of("Mars"), titles(f));
    }

    @Test
    public void sheetShowsOnlyAllowedEntries() {
        add(1, "Plain", null);
        add(3, "Media", 60);
        noDelete();
        f = start(args("FeedGroup", 4));
        String star = "Star / unstar", read = "Mark read / unread", go = "Go to channel";
        // In the FeedGroup list, the plain feed 1 item lacks Delete. The feed 3 media item adds
        // played, Download and Delete, in that order.
        assertEquals(List.of(star, read, go), shownTexts(sheet("Plain")));
        assertEquals(List.of(star, read, "Mark played / unplayed", "Download", go, "Delete"), shownTexts(sheet("Media")));
        f = start(args("Module", 1));
        // In a Module list, "Go to channel" is not offered.
        assertEquals(List.of(star, read), shownTexts(sheet("Plain")));
    }

    @Test
    public void contextMenuRunsTasksAndHidesForbiddenDelete() {
        FeedItem i = add(2, "Comet", null);
        add(1, "Locked", null);
        noDelete();
        f = start(args("Module", 1));
        for (String t : Arrays.asList("Locked", "Comet")) {
            ContextMenu menu = new ContextMenuBuilder(activity);
            // Calls the fragment's context-menu hook directly, with menu info carrying the row's
            // adapter position.
            f.onCreateContextMenu(menu, f.recyclerView, new AdapterContextMenuInfo(f.recyclerView, pos(t), 0));
            assertEquals(t.equals("Comet"), menu.findItem(R.id.feeditem_context_menu_delete).isVisible());
        }
        select(R.id.feeditem_context_menu_toggle_star);
        await(() -> db(i).getIsStar());
        select(R.id.feeditem_context_menu_toggle_played);
        // Comet has no enclosure, yet the played toggle still stores position 1 and read, as in
        // the zero-duration case.
        await(() -> db(i).getEnclosureCurrentPosition() == 1 && db(i).getIsRead());
        select(R.id.feeditem_context_menu_toggle_read);
        await(() -> !db(i).getIsRead());
        select(R.id.feeditem_context_menu_delete);
        await(() -> db(i).getIsDeleted() && !titles(f).contains("Comet"));
    }

    /**
     * The anonymous RoboMenuItem returns Comet's position as its menu info, which the fragment
     * reads to pick the item; the handler must return true.
     */
    private void select(int id) {
        AdapterContextMenuInfo info = new AdapterContextMenuInfo(f.recyclerView, pos("Comet"), 0);
        assertTrue(f.onContextItemSelected(new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
    }
}
