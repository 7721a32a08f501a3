/*
 * Checks the RSS, Atom and RDF parsers and item saving against the feeds that SyncTest's local
 * HTTP server serves. Each test starts that server and stops it afterward. A Feed carrying only a
 * link is parsed, and each item's fields are joined with "|" into one string for comparison.
 */
package app;

import static org.junit.Assert.assertEquals;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import app.parser.feed.AtomParser;
import app.parser.feed.FeedParser;
import app.parser.feed.ParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;

// The parsers' rules and saving without duplicates, on SyncTest's feeds served from 127.0.0.1.
public class ParserTest extends AppTestBase {
    @Before
    public void serve() throws Exception {
        // Calls SyncTest's setup, which sets the static server and base that parse and stop depend
        // on.
        new SyncTest().serve();
    }

    @After
    public void stop() {
        SyncTest.server.stop(0);
    }

    private static ParseResult parse(FeedParser parser, String link) {
        Feed feed = new Feed();
        // Relative paths are appended to the server's base URL, while full links such as the
        // closed port 1 are used unchanged.
        feed.setLink(link.startsWith("http") ? link : SyncTest.base + link);
        return parser.parse(feed);
    }

    private static String fields(ParseResult r, int i) {
        FeedItem t = r.getFeed().getFeedItems().get(i);
        // The date becomes epoch milliseconds. A null date stays null, and the duration is
        // concatenated with "", so missing values show as "null" in the joined string.
        return String.join("|", t.getTitle(), t.getLink(), t.getDescription(), t.getPubDate() == null ? null : "" + t.getPubDate().getTime(),
                t.getEnclosureLink(), t.getEnclosureType(), "" + t.getEnclosureDuration());
    }

    @Test
    public void eachFormatReadsItsFieldsAndLeavesMissingOnesNull() {
        ParseResult rss = parse(new RssParser(app), "x");
        // The duration 3723 comes from the served 1:02:03, which is 3600 + 120 + 3 seconds. The
        // second RSS item has only a title and a link.
        assertEquals("Rx|http://h/rx|d|1704189600000|http://h/a.mp3|audio/mpeg|3723", fields(rss, 0));
        assertEquals("Sx|http://h/sx|null|null|null|null|null", fields(rss, 1));
        // The Atom entry carries no duration, and the RDF item carries no enclosure, so those
        // fields are null.
        assertEquals("A|http://h/a|d|1704189600000|http://h/a.mp3|audio/mpeg|null", fields(parse(new AtomParser(app), "a"), 0));
        assertEquals("D|http://h/d|d|1704189600000|null|null|null", fields(parse(new RdfParser(app), "d"), 0));
    }

    @Test
    public void wrongKindMissingOrUnreachableFails() {
        // Each parser is given another format's feed, then RSS is given the 404 path and Atom the
        // closed port; all five must report Failed.
        for (ParseResult r : List.of(parse(new RssParser(app), "a"), parse(new AtomParser(app), "x"), parse(new RdfParser(app), "a"),
                parse(new RssParser(app), "1"), parse(new AtomParser(app), "http://127.0.0.1:1/")))
            assertEquals(ParseResult.Status.Failed, r.getStatus());
    }

    @Test
    public void savingTwiceStoresOnce() {
        Feed feed = app.databaseHelper.getFeeds().get(0);
        // The same RSS feed, with items Rx and Sx, is parsed and saved twice. A total of 2 stored
        // items shows the second save added nothing.
        for (int i = 0; i < 2; i++) {
            List<FeedItem> items = parse(new RssParser(app), "x").getFeed().getFeedItems();
            items.forEach(item -> app.syncManager.prepareItem(feed, item));
            app.syncManager.saveItems(items, false);
        }
        assertEquals(2, app.databaseHelper.getAllFeedItems(99, 0).size());
    }
}
