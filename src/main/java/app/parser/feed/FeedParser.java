package app.parser.feed;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.Logger;

/**
 * What the RSS, Atom and RDF parsers share: fetching the feed, walking the document, the item
 * elements every kind may carry (content:encoded, dc:date, itunes:duration) and date parsing.
 * A subclass names its root element, its namespace and its item element, and reads the item
 * elements of its own kind in readElement.
 */
public abstract class FeedParser {
    protected static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    protected static final String RSS1_NS = "http://purl.org/rss/1.0/";
    protected static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final int TIMEOUT = 15000;
    private static final int MAX_REDIRECTS = 5;
    // Longest first: parsing accepts a prefix. "yy" reads two-digit years in the current century
    // and longer ones as they are.
    private static final String[] RFC822 = {"d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z", "d MMM yy HH:mm:ss", "d MMM yy HH:mm"};
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    protected final ApplicationContext app;
    private final String rootNs;
    private final String rootName;
    protected final String ns;
    private final String itemName;

    protected FeedParser(ApplicationContext app, String rootNs, String rootName, String ns, String itemName) {
        this.app = app;
        this.rootNs = rootNs;
        this.rootName = rootName;
        this.ns = ns;
        this.itemName = itemName;
    }

    /**
     * Fetches feed.getLink() and reads it into a new Feed. Failed when the document is of another
     * kind or the fetch or parse fails.
     */
    public ParseResult parse(Feed feed) {
        try (InputStream in = open(feed.getLink())) {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, null);
            p.nextTag();
            if (!is(p, rootNs, rootName)) {
                Logger.debug(getClass().getSimpleName() + ": not its kind of feed: " + feed.getLink());
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            Feed result = new Feed();
            result.setLink(feed.getLink());
            result.setFeedItems(new ArrayList<FeedItem>());
            readChildren(p, result);
            return new ParseResult(ParseResult.Status.Success, result);
        } catch (Exception ex) {
            Logger.error(ex);
            return new ParseResult(ParseResult.Status.Failed, null);
        }
    }

    /**
     * Reads an item element of this kind other than those every kind shares. Elements left unread
     * are skipped.
     */
    protected abstract void readElement(XmlPullParser p, FeedItem item) throws XmlPullParserException, IOException;

    /**
     * Opens the address, following redirects itself, since HttpURLConnection does not follow one
     * from http to https or back.
     */
    private static InputStream open(String address) throws IOException {
        URL url = new URL(address);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code / 100 == 3 && location != null) {
                url = new URL(url, location);
                conn.disconnect();
            } else if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                return conn.getInputStream();
            }
        }
        throw new IOException("Too many redirects for " + address);
    }

    /**
     * Reads the children of the current element: the feed title, the items, and a channel's own
     * children (RSS items are inside the channel, RDF items beside it).
     */
    private void readChildren(XmlPullParser p, Feed feed) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, ns, "title"))
                feed.setTitle(readText(p));
            else if (is(p, ns, itemName))
                feed.getFeedItems().add(readItem(p));
            else if (is(p, ns, "channel"))
                readChildren(p, feed);
        }
    }

    private FeedItem readItem(XmlPullParser p) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if (is(p, ns, "title"))
                item.setTitle(readText(p));
            else if (is(p, ns, "description") && item.getDescription() == null)
                item.setDescription(readText(p));
            else if (is(p, CONTENT_NS, "encoded"))
                item.setDescription(readText(p));
            else if (is(p, DC_NS, "date"))
                setDate(item, parseIso8601(readText(p)), false);
            else if (is(p, ITUNES_NS, "duration"))
                item.setEnclosureDuration(parseDuration(readText(p)));
            else
                readElement(p, item);
        }
        return item;
    }

    /**
     * Moves to the next child start tag of the element at depth, passing over everything inside
     * the children; false at the element's end tag.
     */
    private static boolean nextChild(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
        int event;
        while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && p.getDepth() == depth + 1)
                return true;
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth)
                return false;
        }
        return false;
    }

    protected static boolean is(XmlPullParser p, String namespace, String name) {
        return name.equals(p.getName()) && namespace.equals(p.getNamespace());
    }

    /**
     * The text inside the current element, nested markup left out, trimmed. Ends on its end tag.
     */
    protected static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        int depth = p.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT)
                text.append(p.getText());
        }
        return text.toString().trim();
    }

    /**
     * Sets the date if there is one, over an earlier one only when override is true.
     */
    protected static void setDate(FeedItem item, Date date, boolean override) {
        if (date != null && (override || item.getPubDate() == null))
            item.setPubDate(date);
    }

    /**
     * An RFC 822 date ("Tue, 02 Jan 2024 10:00:00 GMT"; day name, seconds and zone optional), or
     * null.
     */
    protected static Date parseRfc822(String text) {
        String s = text.substring(text.indexOf(',') + 1).trim().replaceAll(" (UT|Z)$", " GMT");
        for (String pattern : RFC822) {
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(s, new ParsePosition(0));
            if (date != null)
                return date;
        }
        return null;
    }

    /**
     * An ISO 8601 date ("2024-01-02T10:00:00.5+01:00"; time, seconds and zone optional, no zone
     * meaning local time), or null.
     */
    protected static Date parseIso8601(String text) {
        Matcher m = ISO8601.matcher(text.trim());
        if (!m.matches())
            return null;
        String zone = m.group(8);
        Calendar c = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.equals("Z") ? "GMT" : "GMT" + zone));
        c.clear();
        c.set(number(m, 1), number(m, 2) - 1, number(m, 3), number(m, 4), number(m, 5), number(m, 6));
        if (m.group(7) != null)
            c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        return c.getTime();
    }

    private static int number(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /**
     * A duration in seconds from "HH:MM:SS", "MM:SS" or plain seconds, or null.
     */
    protected static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            for (String part : text.split(":"))
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
