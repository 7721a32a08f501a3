/*
 * Reads the Atom-specific elements of each entry during the shared FeedParser walk: links, content
 * or summary, and published or updated dates.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Atom: &lt;feed xmlns="http://www.w3.org/2005/Atom"&gt;&lt;entry&gt;.
 */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext app) {
        super(app, ATOM_NS, "feed", ATOM_NS, "entry");
    }

    @Override
    protected void readElement(XmlPullParser p, FeedItem item) throws XmlPullParserException, IOException {
        // Content always replaces the description, but summary fills it only when it is empty. A
        // published date overrides an earlier date, while an updated date only fills a gap.
        if (is(p, ns, "link")) {
            String rel = p.getAttributeValue(null, "rel");
            // A link with no rel counts as alternate, and only the first alternate link becomes
            // the item link.
            if (rel == null || rel.equals("alternate")) {
                if (item.getLink() == null)
                    item.setLink(p.getAttributeValue(null, "href"));
            } else if (rel.equals("enclosure")) {
                // Both values come from attributes, and a later enclosure replaces an earlier one.
                item.setEnclosureLink(p.getAttributeValue(null, "href"));
                item.setEnclosureType(p.getAttributeValue(null, "type"));
            }
        } else if (is(p, ns, "content"))
            item.setDescription(readText(p));
        else if (is(p, ns, "summary") && item.getDescription() == null)
            item.setDescription(readText(p));
        else if (is(p, ns, "published"))
            setDate(item, parseIso8601(readText(p)), true);
        else if (is(p, ns, "updated"))
            setDate(item, parseIso8601(readText(p)), false);
    }
}
