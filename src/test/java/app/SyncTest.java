/*
 * Runs a local HTTP server on a free port that serves fixed RSS, Atom and RDF feeds, with a latch
 * that can hold each response back. The preview test opens each format by link and checks the
 * title and first items. The refresh helper points every stored feed at the server, pulls to
 * refresh while answers are held, releases them, then waits for the sync to finish and compares
 * shown titles with stored items.
 */
package app;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.feed.FeedItemListFragment;

// Feed preview (opened again and resumed, its rows keep their own items) and pull to refresh against feeds served from 127.0.0.1.
public class SyncTest extends AppTestBase {
    static final String RSS = "<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel><title>C</title>"
            + "<item><title>R%1$s</title><link>http://h/r%1$s</link><description>d</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><enclosure url='http://h/a.mp3' type='audio/mpeg'/>"
            + "<itunes:duration>1:02:03</itunes:duration></item><item><title>S%1$s</title><link>http://h/s%1$s</link></item></channel></rss>";
    static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom'><title>C</title><entry><title>A</title>"
            + "<link href='http://h/a'/><link rel='enclosure' href='http://h/a.mp3' type='audio/mpeg'/><summary>d</summary>"
            + "<published>2024-01-02T10:00:00Z</published></entry></feed>";
    static final String RDF = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'"
            + " xmlns:dc='http://purl.org/dc/elements/1.1/'><channel><title>C</title></channel><item><title>D</title>"
            + "<link>http://h/d</link><description>d</description><dc:date>2024-01-02T10:00:00Z</dc:date></item></rdf:RDF>";
    static HttpServer server;
    static String base;
    /**
     * Each response waits on this latch for up to 10 seconds; a count of 0 lets responses through
     * at once, and refresh sets a count of 1 to hold them.
     */
    static CountDownLatch gate;

    // Serves /a Atom, /d RDF, /1 nothing (404), any other path an RSS feed named by it.
    @Before
    public void serve() throws Exception {
        gate = new CountDownLatch(0);
        // Port 0 makes the system choose a free port, and base is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath().substring(1);
            byte[] b = (p.equals("a") ? ATOM : p.equals("d") ? RDF : String.format(RSS, p)).getBytes();
            // An interrupt is ignored and a timeout still sends the response, so a request never
            // fails for want of a countdown.
            try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            x.sendResponseHeaders(p.equals("1") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void previewListsRssAtomAndRdf() {
        // Each entry is path, colon and expected title: "r:Rr" requests /r and expects Rr, and
        // "a:A" requests the Atom feed and expects A.
        for (String p : new String[]{"r:Rr", "r:Sr", "a:A", "d:D"}) {
            Bundle b = args("Preview", 0);
            b.putString("PreviewLink", base + p.charAt(0));
            // The action bar must show this given title rather than the feed's own title C.
            b.putString("PreviewTitle", "T" + p);
            FeedItemListFragment f = start(b);
            controller.pause().resume();
            awaitIdle(f);
            assertTrue(titles(f).toString(), titles(f).contains(p.substring(2)));
            assertEquals("T" + p, activity.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void pullToRefreshSyncsAllFeedsAndTheBrokenOneFailsAlone() {
        // Feed 1 is sent to /1, which answers 404, so only feeds 2 to 6 contribute their R and S
        // items.
        assertEquals(List.of("R2", "R3", "R4", "R5", "R6", "S2", "S3", "S4", "S5", "S6"), refresh(null));
    }

    @Test
    public void pullToRefreshInFeedModuleSyncsOnlyItsFeeds() {
        // Only feed 2's items arrive when refreshing from feed module 1.
        assertEquals(List.of("R2", "S2"), refresh(args("Feed", 1)));
    }

    // Points every feed at the server, pulls to refresh, lets the feeds answer and waits for the broadcast's refresh.
    private List<String> refresh(Bundle args) {
        // Each feed's link becomes base followed by its FeedId, so FeedId 3 fetches /3 and
        // receives R3 and S3.
        app.databaseHelper.getWritableDatabase().execSQL("UPDATE Feed SET Link = '" + base + "' || FeedId");
        FeedItemListFragment f = start(args);
        // Holding every response lets the test confirm the list is still empty while the sync is
        // in flight.
        gate = new CountDownLatch(1);
        f.onRefresh();
        awaitIdle(f);
        assertTrue(titles(f).isEmpty());
        gate.countDown();
        // Waits until no sync is running and the list has been refreshed with items.
        await(() -> app.getRunningSyncCount() == 0 && !titles(f).isEmpty());
        List<String> t = titles(f);
        t.sort(null);
        // The shown titles must match everything stored, so the broken feed added nothing and no
        // item is missing from the list.
        assertEquals(t.size(), app.databaseHelper.getAllFeedItems(99, 0).size());
        return t;
    }
}
