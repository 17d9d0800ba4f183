/*
 * Turns a banner feed XML stream into a list of BannerXmlEntry objects using a streaming pull
 * parser. parseItems configures the parser without namespace handling and passes it to parse,
 * which walks the events once. A feed start tag creates the result list, an entry start tag begins
 * a new entry, and the id, link and media tags after it fill the id, store link and image link. An
 * entry is added at its end tag only if the list exists and all three values are non-empty.
 * Failures that parse does not absorb reach the caller as BannerException.
 */
package com.draratro.drbd.reader.widget.readerstore.parsers;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.bannerfactory.BannerXmlEntry;
import com.draratro.drbd.reader.widget.readerstore.network.BannerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BannerParser {

    private static final String LOG_TAG = "BannerParser";

    /**
     * An entry missing any of id, image link or store link is dropped; the image path is not
     * checked.
     */
    private static boolean checkBannerEntry(BannerXmlEntry entry) {
        if (entry == null) return false;
        if (isEmpty(entry.getId())) return false;
        if (isEmpty(entry.getImageLink())) return false;
        if (isEmpty(entry.getStoreLink())) return false;
        return true;
    }

    private static boolean isEmpty(String src) {
        return src == null || src.length() == 0;
    }

    private static Map<String, String> getAttributes(XmlPullParser parser) throws Exception {
        int attributesCount = parser.getAttributeCount();
        // XmlPullParser returns -1 when the current event is not a start tag.
        if (attributesCount == -1) {
            throw new Exception("Required entity attributes missing");
        }

        Map<String, String> attributes = new HashMap<String, String>(attributesCount);

        for (int i = 0; i < attributesCount; ++i) {
            // If an attribute name repeats, the later value replaces the earlier one in the map.
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributes;

    }

    private static List<BannerXmlEntry> parse(XmlPullParser parser) throws Exception {
        List<BannerXmlEntry> items = null;
        String tag;
        // Not cleared after an entry's end tag, so id, link or media tags that appear between
        // entries write into the entry that was just added.
        BannerXmlEntry entry = null;
        Map<String, String> attr = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        if (tag.equals("feed")) {
                            // A second feed tag replaces the list, discarding the entries gathered
                            // so far.
                            items = new ArrayList<BannerXmlEntry>();
                            break;
                        }

                        if (tag.equals("entry")) {
                            entry = new BannerXmlEntry();
                            break;
                        }

                        if (entry != null) {
                            if (tag.equals("id")) {
                                // nextText reads the element text and leaves the parser on the id
                                // end tag, which the next() at the bottom of the loop steps past.
                                entry.setId(parser.nextText());

                            } else if (tag.equals("link")) {
                                attr = getAttributes(parser);
                                // A link without rel, or a media without type, makes get return
                                // null, and the call to equals then throws; parseItems turns that
                                // into a BannerException.
                                if (attr.get("rel").equals("banner-detail")) {
                                    // Only a link with rel banner-detail sets the store link; a
                                    // later match overwrites an earlier one.
                                    entry.setStoreLink(attr.get("href"));
                                }

                            } else if (tag.equals("media")) {
                                attr = getAttributes(parser);
                                if (attr.get("type").equals("bannerImage1x2HighDpi")) {
                                    // Only media of type bannerImage1x2HighDpi sets the image
                                    // link; other media types are ignored.
                                    entry.setImageLink(attr.get("url"));
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        if (tag.equals("entry")) {
                            // items is null when no feed tag came before, and the entry is then
                            // discarded.
                            if (items != null && checkBannerEntry(entry)) {
                                items.add(entry);
                            }
                        }
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "Caught Exception", e);
        }
        // Null when the document had no feed element.
        return items;
    }

    public static List<BannerXmlEntry> parseItems(InputStream in) throws BannerException {
        List<BannerXmlEntry> items = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream.
            parser.setInput(in, null);
            items = parse(parser);
            // The stream is closed only when parsing succeeds; if an exception is thrown it stays
            // open for the caller.
            if (in != null) {
                in.close();
            }

        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "Caught Exception", e);
            throw new BannerException(e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Caught Exception", e);
            throw new BannerException(e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught Exception", e);
            throw new BannerException(e);
        }

        return items;
    }

    public static void printBannerItems(List<BannerXmlEntry> items) {
        // items must be non-null; a null result from parseItems makes size() throw here.
        Log.d(LOG_TAG, "printBannerItems(): number of items: " + items.size());
        for (BannerXmlEntry item : items) {
            Log.d(LOG_TAG, "Banner: " + item.getId() + "::" + item.getStoreLink() + "::" + item.getImageLink() + "::" + item.getImagePath());
        }
    }

}
