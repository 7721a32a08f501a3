/*
 * Drives the bulk actions of the options menu and unsubscribe on live fragments, confirming
 * through dialogs and checking stored flags through db. open switches lists through
 * MainActivity.openModule and waits for the new fragment. menu rebuilds the options menu, asserts
 * the entry is visible and hands it to the fragment. click presses a button inside the latest
 * dialog. start must run before open or menu, since both use activity.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.data.FeedItem;
import com.daily.science.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.feed.FeedItemListFragment;

public class ListActionsTest extends AppTestBase {
    private FeedItem db(FeedItem i) {
        List<FeedItem> l = app.databaseHelper.reloadFeedItems(List.of(i));
        // Returns null once the item is no longer stored, which the unsubscribe test relies on.
        return l.isEmpty() ? null : l.get(0);
    }

    private FeedItemListFragment open(String type, long id, boolean back) {
        // The back flag is passed through as the fourth argument; only the unsubscribe test sets
        // it.
        activity.openModule(type, id, null, back, true);
        FeedItemListFragment f = fragment();
        awaitIdle(f);
        return f;
    }

    private void menu(FeedItemListFragment f, int id) {
        // Invalidating and then idling rebuilds the options menu for the current fragment before
        // the entry is looked up.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem m = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(m.isVisible());
        f.onOptionsItemSelected(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Mark all read: confirm dialog (cancel, ok), then without it: Feed, FeedGroup, FeedQuery modules and the All list.
    @Test
    public void markAllReadBranches() {
        // Items sit in feeds 1, 3, 4 and 5, plus a preview item. Each step marks exactly one more
        // item and checks that the next one is still unread, so every action stays within its own
        // list.
        FeedItem x1 = addItem(1, "a", 1), x3 = addItem(3, "b", 2), x4 = addItem(4, "c", 3), x5 = addItem(5, "d", 4),
                hidden = addItem(-1, "e", 5);
        // Starring x4 puts it in FeedQuery 5, the starred list.
        app.databaseHelper.setItemStar(x4.getFeedItemId(), true);
        FeedItemListFragment f = start(args("Feed", 1));
        menu(f, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(db(x1).getIsRead());
        menu(f, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> db(x1).getIsRead());
        assertFalse(db(x3).getIsRead());
        // With confirmation off, the following menu picks act without a dialog.
        app.settings.setConfirmMarkAllRead(false);
        menu(open("FeedGroup", 4, false), R.id.menu_mark_all_read);
        await(() -> db(x3).getIsRead());
        assertFalse(db(x4).getIsRead());
        menu(open("FeedQuery", 5, false), R.id.menu_mark_all_read);
        await(() -> db(x4).getIsRead());
        assertFalse(db(x5).getIsRead());
        menu(start(null), R.id.menu_mark_all_read);
        await(() -> db(x5).getIsRead());
        // Even marking the All list leaves the preview item unread.
        assertFalse(db(hidden).getIsRead());
    }

    // Delete all read (cancel, confirm, undo), then delete all; starred and other modules' items stay.
    @Test
    public void deleteAllWithUndo() {
        // a and b are in feed 1, c in feed 2 and d in feed 3; b and c are read, and c is also
        // starred.
        FeedItem a = addItem(1, "a", 1), b = addItem(1, "b", 2), c = addItem(2, "c", 3), d = addItem(3, "d", 4);
        app.databaseHelper.setItemRead(b, true);
        app.databaseHelper.setItemRead(c, true);
        app.databaseHelper.setItemStar(c.getFeedItemId(), true);
        FeedItemListFragment f = start(args("Feed", 1));
        menu(f, R.id.menu_deleteallread);
        click(R.id.cancel_button);
        assertEquals(List.of("c", "b", "a"), titles(f));
        menu(f, R.id.menu_deleteallread);
        click(R.id.confirm_button);
        await(() -> activity.findViewById(R.id.snackbar_action) != null);
        // Only b is deleted: c is read but starred, so the snackbar counts one.
        assertEquals("1 deleted", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        awaitIdle(f);
        assertEquals(List.of("c", "a"), titles(f));
        activity.findViewById(R.id.snackbar_action).performClick();
        await(() -> !db(b).getIsDeleted());
        menu(f, R.id.menu_delete_all);
        click(R.id.confirm_button);
        // Delete all removes a and b, and leaves the starred c and the out-of-list d.
        await(() -> db(a).getIsDeleted() && db(b).getIsDeleted());
        assertFalse(db(c).getIsDeleted() || db(d).getIsDeleted());
    }

    // Unsubscribe (cancel, then confirm) deactivates the module, cleans its items and goes back.
    @Test
    public void unsubscribe() {
        FeedItem a = addItem(1, "a", 1), d = addItem(3, "d", 2);
        start(null);
        FeedItemListFragment f = open("Feed", 1, true);
        // Called directly instead of through the menu; cancelling leaves the module active and the
        // same fragment shown.
        f.confirmUnsubscribe();
        click(R.id.cancel_button);
        assertTrue(app.databaseHelper.getModule(1L).getIsActive());
        assertSame(f, fragment());
        f.confirmUnsubscribe();
        click(R.id.confirm_button);
        await(() -> fragment() != f);
        assertFalse(app.databaseHelper.getModule(1L).getIsActive());
        // Feed 1's item is gone from the database, feed 3's item remains, and the fragment shown
        // afterwards has no moduleId.
        assertNull(db(a));
        assertNotNull(db(d));
        assertNull(fragment().moduleId);
    }
}
