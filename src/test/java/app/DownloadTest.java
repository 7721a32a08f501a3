/*
 * Drives media downloads of feed 5 items through the long-press sheet, and checks the Download
 * list and the playing marker. media seeds an item and sets its EnclosureLink by SQL. sheet and
 * tap act on the latest dialog's views by their text, and state asks the download tracker, with -1
 * meaning it tracks nothing for that URL. A local HTTP server declares 4096 bytes but sends 2048
 * and then blocks on gate, so a download can be seen at 50% and paused midway.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.daily.science.R;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.feed.FeedItemListFragment;

// Media downloads through the item sheet, and the Download list.
public class DownloadTest extends AppTestBase {
    /**
     * The tracker is keyed by the formatted URL. Tests that never connect format it with fixed
     * ports just to get distinct keys.
     */
    private static final String URL = "http://127.0.0.1:%d/a.mp3";
    /**
     * Count 1: the server handler waits on it for up to 15 seconds before sending the second half
     * of the body.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Releasing the gate before stopping keeps a waiting handler from holding its thread until
        // the timeout.
        gate.countDown();
        if (server != null)
            server.stop(0);
    }

    private FeedItem media(String title, String url) {
        FeedItem item = addItem(5, title, 1000);
        app.databaseHelper.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ? WHERE FeedItemId = ?",
                new Object[]{url, item.getFeedItemId()});
        return item;
    }

    private DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    private int state(String url) {
        Download d = tracker().getDownload(url);
        return d == null ? -1 : d.state;
    }

    /**
     * Returns the first attached row whose visible texts include the title, or fails with the
     * title as the message.
     */
    private View row(FeedItemListFragment f, String title) {
        for (int i = 0; i < f.recyclerView.getChildCount(); i++)
            if (shownTexts(f.recyclerView.getChildAt(i)).contains(title))
                return f.recyclerView.getChildAt(i);
        throw new AssertionError(title);
    }

    // Long-presses the row and returns the sheet's download entries.
    private List<String> sheet(FeedItemListFragment f, String title) {
        row(f, title).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Filtering on this fragment keeps "Download" as well as "Pause download", "Resume
        // download" and "Remove download", and drops the sheet's other entries.
        texts.removeIf(t -> !t.contains("ownload"));
        return texts;
    }

    private void tap(String entry) {
        ArrayList<View> views = new ArrayList<>();
        // Clicks the first view found with the entry text in the latest dialog, then idles so the
        // click's effects are posted.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, entry, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean rowShows(FeedItemListFragment f, String text) {
        // awaitIdle runs first so the row reflects the latest data and layout. The row looked up
        // is always the one titled "Ep"; only the text varies.
        awaitIdle(f);
        return shownTexts(row(f, "Ep")).contains(text);
    }

    private void online() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network internet and validated capabilities, then calls onAvailable on
        // every registered callback so connectivity listeners react. Without this, a download
        // stays queued, as the last sheet test shows.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
    }

    @Test
    public void sheetDownloadsPausesResumesAndRemoves() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 4096);
            OutputStream out = x.getResponseBody();
            out.write(new byte[2048]);
            out.flush();
            try {
                gate.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the handler without sending the rest of the body.
                return;
            }
            out.write(new byte[2048]);
            x.close();
        });
        server.start();
        String url = String.format(URL, server.getAddress().getPort());
        media("Ep", url);
        online();
        FeedItemListFragment f = start(args("Media", 3));
        assertEquals(List.of("Download"), sheet(f, "Ep"));
        tap("Download");
        assertTrue(shownTexts(activity.findViewById(R.id.main_coordinator_layout)).contains("Downloading: Ep"));
        await(() -> rowShows(f, "50%"));
        // While a download is running, the sheet offers pause and remove; once stopped it offers
        // resume instead.
        assertEquals(List.of("Pause download", "Remove download"), sheet(f, "Ep"));
        tap("Pause download");
        await(() -> state(url) == Download.STATE_STOPPED);
        assertEquals(List.of("Resume download", "Remove download"), sheet(f, "Ep"));
        // The gate is opened before resuming, so the resumed request gets the whole body and can
        // reach "Downloaded".
        gate.countDown();
        tap("Resume download");
        await(() -> rowShows(f, "Downloaded"));
        assertEquals(List.of("Remove download"), sheet(f, "Ep"));
        tap("Remove download");
        // Removal must both drop the tracker entry (state -1) and clear the row's "Downloaded"
        // label.
        await(() -> state(url) == -1 && !rowShows(f, "Downloaded"));
    }

    @Test
    public void downloadListShowsTrackedItems() {
        FeedItem a = media("Ep", String.format(URL, 1));
        media("Other", String.format(URL, 2));
        // Only Ep's id is handed to the tracker. The Download list must then show Ep alone,
        // although Other is a media item too, and it is started only after the tracker reports the
        // entry.
        tracker().download(null, a.getFeedItemId().toString(), "Ep", String.format(URL, 1), "mp3", null);
        await(() -> !tracker().getDownloads().isEmpty());
        assertEquals(List.of("Ep"), titles(start(args("Download", 0))));
    }

    // Offline a download stays queued; items without media and disallowed downloads get no entries.
    @Test
    public void sheetEntriesFollowDownloadState() {
        // online() is never called here, so the download cannot run and stays STATE_QUEUED.
        String url = String.format(URL, 1);
        media("Ep", url);
        addItem(5, "Note", 2000);
        FeedItemListFragment f = start(args("Media", 3));
        // "Note" has no enclosure link, so its sheet has no download entries.
        assertEquals(List.of(), sheet(f, "Note"));
        sheet(f, "Ep");
        tap("Download");
        await(() -> state(url) == Download.STATE_QUEUED);
        assertEquals(List.of("Resume download", "Remove download"), sheet(f, "Ep"));
        // Turning off the metadata flag removes the entries even for a download the tracker
        // already holds.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(List.of(), sheet(f, "Ep"));
    }

    // The visible rows follow the playing item once a second.
    @Test
    public void playingRowIsMarked() {
        FeedItem item = media("Ep", String.format(URL, 1));
        FeedItemListFragment f = start(args("Media", 3));
        assertFalse(rowShows(f, "\u25B6 Playing"));
        // Only the application's playing id changes. rowShows moves the looper on by a second
        // through awaitIdle, which lets the periodic refresh pick up the change.
        app.playingFeedItemId = item.getFeedItemId();
        assertTrue(rowShows(f, "\u25B6 Playing"));
        app.playingFeedItemId = null;
        assertFalse(rowShows(f, "\u25B6 Playing"));
    }
}
