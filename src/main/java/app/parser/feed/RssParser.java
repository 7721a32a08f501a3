/*
 * Reads RSS 2.0 feeds. To the shared item handling it adds the link text, an RFC 822 pubDate that
 * overrides any dc:date, and the enclosure's url and type.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RSS 2.0: &lt;rss&gt;&lt;channel&gt;&lt;item&gt;, elements in no namespace.
 */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext app) {
        super(app, "", "rss", "", "item");
    }

    @Override
    protected void readElement(XmlPullParser p, FeedItem item) throws XmlPullParserException, IOException {
        if (is(p, ns, "link"))
            item.setLink(readText(p));
        else if (is(p, ns, "pubDate"))
            setDate(item, parseRfc822(readText(p)), true);
        else if (is(p, ns, "enclosure")) {
            // Attributes are read at the start tag; the element itself is left unread, and the
            // shared walk passes over its end.
            item.setEnclosureLink(p.getAttributeValue(null, "url"));
            item.setEnclosureType(p.getAttributeValue(null, "type"));
        }
    }
}
