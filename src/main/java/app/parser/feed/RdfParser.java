/*
 * Reads RSS 1.0 (RDF) feeds. The shared walk finds items in the RSS 1.0 namespace next to the
 * channel, and this class adds only each item's link, read as element text.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * RDF / RSS 1.0: &lt;rdf:RDF&gt; with &lt;item&gt; elements beside the &lt;channel&gt;; dates in dc:date.
 */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext app) {
        super(app, RDF_NS, "RDF", RSS1_NS, "item");
    }

    @Override
    protected void readElement(XmlPullParser p, FeedItem item) throws XmlPullParserException, IOException {
        if (is(p, ns, "link"))
            item.setLink(readText(p));
    }
}
