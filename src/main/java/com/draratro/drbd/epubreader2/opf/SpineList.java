/*
 * Turns an EPUB package document into an ordered list of spine entries and then groups those
 * entries into viewer pages. setup either restores the list from a JSON cache kept by the
 * application, or walks the OPF XML with a pull parser. When parsing, it reads the manifest into a
 * media table, builds one Spine with its CFI step for each itemref, and writes the cache back.
 * updatePageList must run afterwards, because every page lookup and navigation method reads the
 * page list it builds from the page option, each spine's spread value and the reading direction.
 * The inner Spine class holds per-entry data and supplies its picture, either from a shared
 * BitmapPool or by drawing a GifDecoder's frames one at a time.
 */
package com.draratro.drbd.epubreader2.opf;

import com.draratro.drbd.epubreader2.sview.CFIUtils;
import util.IconProvider;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.sview2.BitmapPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The list itself holds the spines in spine order, each at the position equal to its spine index,
 * while mPageList holds the pages grouped from them.
 */
public class SpineList extends ArrayList<ISpine> implements ISpineList {
    private static final boolean bMonitorBitmap = false;
    private static final boolean bMonitorSpine = false;
    private static final boolean bMonitorSpineList = false;

    /**
     * Initial value of a Spine's sample size, which toString prints.
     */
    private static final int NOT_YET_INITIALIZED = -1;

    /**
     * Font size handed to setTocUrlString along with the navigation document path, both when the
     * manifest names that document and when a cached path is restored.
     */
    private static final int kDefTocFontSize = 20;

    /**
     * Read by isReady; the private constructor sets it true only after setup and updatePageList
     * have both run.
     */
    private boolean bReady;

    private IEpubPackage mEpubPackage;
    private IReaderApplication mApplication;
    private String mOpfPath;
    /**
     * Full path of the manifest item whose properties mention nav, kept so it can be written to
     * the cache and restored from it.
     */
    private String mNavTocPath;

    // 0: left-to-right, 1: right-to-left
    private int mDirection = 0;
    /**
     * Last option passed to updatePageList: 0 spread off, 1 spread on, 2 and 3 the two OMF
     * layouts, as stringPageOption names them.
     */
    private int mPageOption;
    /**
     * Next spine index to hand out while parsing; starts at 0 and rises by one only for itemrefs
     * that resolve to a manifest item.
     */
    private int mLastSpineIndex;
    /**
     * Folder of the OPF file with a trailing slash, or empty when the path has no slash; each
     * manifest Media is created relative to it.
     */
    private String mBasePath;
    /**
     * Element nesting depth during parsing, used only to indent debug log lines.
     */
    private int mTagIndent;

    /**
     * Pages built by updatePageList; null until that method first runs, so the page lookup and
     * navigation methods need it called beforehand.
     */
    private ISvPageList mPageList;

    /**
     * Built by setup and handed to the pull parser, so a long parse can stop when the caller's
     * callback asks to quit.
     */
    private MyXmlPullParser.ICallback quitCallback;

    /**
     * Manifest items keyed by id; spine itemrefs and cached image ids are resolved through it, and
     * MediaUtil is given this same table.
     */
    private MediaTable mItemTable;
    private IMediaUtil mediaUtil;

    /**
     * Stored under kVersion; a cache holding any other number is rejected by deserialize and the
     * OPF is parsed again, so it must change whenever the JSON layout written by serialize
     * changes.
     */
    private static final int SERIALIZED_DATA_VERSION = 2;

    private static final String kBasePath = "basePath";
    private static final String kMediaList = "mediaList";
    private static final String kSpineList = "spineList";
    private static final String kVersion = "version";
    private static final String kContentDirection = "direction";

    private static final String kMediaType = "mediaType";
    private static final String kId = "Id";
    private static final String kHref = "href";
    private static final String kProperties = "properties";
    private static final String kFallback = "fallback";
    private static final String kNavTocPath = "navTocPath";

    private static final String kCfi = "cfi";
    private static final String kIndex = "index";
    private static final String kMedia = "media";
    private static final String kImageMedia = "imageMedia";
    private static final String kLiner = "linear";
    private static final String kAreaList = "areaList";
    private static final String kViewportW = "viewportWidth";
    private static final String kViewportH = "viewportHeight";

    private static final String kLinkType = "linkType";
    private static final String kLeft = "left";
    private static final String kRight = "right";
    private static final String kTop = "top";
    private static final String kBottom = "bottom";

    /**
     * Codes stored under kLinkType so createAreaElement knows which element class to rebuild.
     */
    private static final int kInternalLink = 0;
    private static final int kExternalLink = 1;

    private static final int kAudioLink = 2;
    private static final String kAudioElementCfi = "audioElementCfi";
    private static final String kPos = "pos";
    private static final String kQueueId = "queueId";
    private static final String kVideo = "video";
    private static final String kHasControls = "hasControls";
    private static final String kAutoStart = "autoStart";
    private static final String kLoopCount = "loopCount";
    private static final String kControllable = "controllable";
    private static final String kToggleable = "toggleable";

    /**
     * Builds and fully prepares a list in one step through the private constructor, then hands the
     * text of each spine and of each page to Logger2.b.
     */
    public static ISpineList newInstance(IReaderApplication application, IEpubPackage epubPackage, String path, int pageOption) throws XmlPullParserException {
        final SpineList list = new SpineList(application, epubPackage, path, pageOption);
        Logger2.b(new Object[0]);
        for (ISpine spine : list) {
            Logger2.b(new Object[]{spine.toString()}); }
        Logger2.b(new Object[0]);
        for (ISvPage pict : list.mPageList) {
            Logger2.b(new Object[]{pict.toString()});
        }
        return list;
    }

    /**
     * Runs the whole build in order: setup with no callback, so parsing is never cut short, then
     * the page list for pageOption, then the ready flag. A parse error is dropped here, so the
     * list keeps whatever spines were added before it.
     */
    private SpineList(IReaderApplication application, IEpubPackage epubPackage, String href, int pageOption) {
        this(application, epubPackage, href);

        try {
            setup(null);
        } catch (XmlPullParserException ignored) {}

        updatePageList(pageOption);
        setReady(true);
    }

    /**
     * Only stores the collaborators and creates an empty media table; the caller has to run setup
     * and updatePageList before using any page method, and isReady stays false until
     * setReady(true) is called.
     */
    public SpineList(IReaderApplication application, IEpubPackage epubPackage, String path) {
        setReady(false);
        mApplication = application;
        mEpubPackage = epubPackage;
        mOpfPath = path;
        mLastSpineIndex = 0;
        mItemTable = MediaTable.newInstance();
        mediaUtil = MediaUtil.newInstance(epubPackage, mItemTable);
    }

    /**
     * Fills the list either from the cache or by parsing the OPF, and refreshes the cache after
     * any parse.
     */
    @Override
    public boolean setup(ISetupCallback callback) throws XmlPullParserException {
        // With a null callback beQuit always answers false, so parsing runs to the end.
        quitCallback = new MyXmlPullParser.ICallback() {
            @Override
            public boolean beQuit() {
                return callback != null && callback.beQuit(); }
        };

        // With no usable cache the OPF is parsed and the result cached; a cache that was read
        // without error but held no spines is also replaced by a fresh parse.
        if (!checkSerializedData()) {
            Logger2.b(new Object[0]);
            parseSpineList(mOpfPath);
            Logger2.b();
            saveSerializedSpineList();
        } else {
            Logger2.b(new Object[0]);
            if (this.size() == 0) {
                Logger2.b();
                parseSpineList(mOpfPath);
                saveSerializedSpineList();
            }
        }

        // Every path returns false; callers see the outcome through the list's size and contents.
        return false;
    }

    /**
     * Reads the cache only when the application implements IManageSerializeSpine, keyed by the
     * book's content path. Returns false when that interface is absent, when the stored text is
     * empty, or when deserialize rejects it.
     */
    private boolean checkSerializedData() {
        if (mApplication instanceof IManageSerializeSpine) {
            Logger2.b(new Object[0]);
            IManageSerializeSpine manageSerialize = (IManageSerializeSpine)mApplication;
            String serialized = manageSerialize.loadSerializedSpine(mEpubPackage.getContentPath());
            if (!TextUtils.isEmpty(serialized)) {
                boolean rc =  deserialize(serialized);
                // A cache hit skips parsing, so the navigation document path has to be registered
                // with the package here; this runs whether or not deserialize succeeded.
                if (!TextUtils.isEmpty(mNavTocPath)) {
                    mEpubPackage.setTocUrlString(mNavTocPath, kDefTocFontSize);
                }
                return rc; }
        }
        return false;
    }

    /**
     * Writes the cache under the same content-path key that checkSerializedData reads; if
     * serialize failed, an empty string is stored.
     */
    private void saveSerializedSpineList() {
        if (mApplication instanceof IManageSerializeSpine) {
            Logger2.b(new Object[0]);
            String contents = serialize();
            IManageSerializeSpine manageSerialize = (IManageSerializeSpine)mApplication;
            manageSerialize.saveSerializedSpine(mEpubPackage.getContentPath(), contents);
        }
    }

    /**
     * Produces one JSON object with the version, reading direction, navigation path, every media
     * item and every spine in list order. Spines refer to media only by id, so deserialize must
     * rebuild the media table before the spines. Any JSONException yields an empty string, which
     * checkSerializedData treats as no cache.
     */
    private String serialize() {
        JSONObject result = null;
        try {
            // 大項目
            result = new JSONObject();
            result.put(kVersion, SERIALIZED_DATA_VERSION);
            result.put(kContentDirection, mDirection);
            // A null path makes JSONObject.put remove the key, which is why deserialize reads it
            // back with optString and a null default.
            result.put(kNavTocPath, mNavTocPath);

            // 媒体リスト
            JSONArray jsonMediaList = new JSONArray();
            for (IMedia media : mItemTable.values()) {
                jsonMediaList.put(getJSONObject(media));
            }
            result.put(kMediaList, jsonMediaList);

            // ページリスト
            JSONArray jsonSpineList = new JSONArray();
            for (ISpine spine : this) {
                jsonSpineList.put(getJSONObject(spine));
            }
            result.put(kSpineList, jsonSpineList);
        } catch(JSONException ignored) {
            result = null;
        }
        return (result != null ? result.toString() : "");
    }

    /**
     * properties and fallback are written only when non-empty; createMedia reads them with
     * optString, so a missing key comes back as an empty string rather than null.
     */
    private JSONObject getJSONObject(IMedia media) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(kBasePath, media.getBasePath());
        result.put(kMediaType, media.getMediaType());
        result.put(kId, media.getId());
        result.put(kHref, media.getHref());
        if (!TextUtils.isEmpty(media.getProperties())) {
            result.put(kProperties, media.getProperties()); }
        if (!TextUtils.isEmpty(media.getFallback())) {
            result.put(kFallback, media.getFallback()); }
        return result;
    }

    /**
     * Image media and area elements are stored as an id and child objects. The viewport keeps only
     * integer width and height, truncating fractions: a 600.7 by 800.2 viewport is saved as 600 by
     * 800 and reloaded as a rectangle at origin 0,0, and a null viewport is saved as 0 by 0.
     */
    private JSONObject getJSONObject(ISpine spine) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(kIndex, spine.getSpineIndex());
        result.put(kLiner, spine.isLinear());
        result.put(kMedia, spine.getMedia().getId());
        result.put(kProperties, spine.getProperties());
        result.put(kCfi, spine.getCfiStep());
        int height = (spine.getViewport() != null) ? (int)spine.getViewport().height() : 0;
        result.put(kViewportH, height);
        int width = (spine.getViewport() != null) ? (int)spine.getViewport().width() : 0;
        result.put(kViewportW, width);
        if (spine.getImageMedia() != null) {
            result.put(kImageMedia, spine.getImageMedia().getId()); }
        JSONArray areaElements =  new JSONArray();
        for (IAreaElement element : spine.getAreaElementList()) {
            areaElements.put(getJSONObject(element));
        }
        result.put(kAreaList, areaElements);
        return result;
    }

    /**
     * Writes the element's class as a kLinkType code, its four rectangle edges, its href and an
     * optional image media id; audio elements add their playback settings. An element of any other
     * class gives an empty object.
     */
    private JSONObject getJSONObject(IAreaElement element) throws JSONException {
        JSONObject result = new JSONObject();
        if (element instanceof InternalLinkElement) {
            result.put(kLinkType, kInternalLink);
            result.put(kHref, element.getHref());
            RectF rect = element.getRect();
            result.put(kLeft, rect.left);
            result.put(kRight, rect.right);
            result.put(kTop, rect.top);
            result.put(kBottom, rect.bottom);
            IMedia imageMedia = ((LinkElement)element).getImageMedia();
            if (imageMedia != null) {
                result.put(kImageMedia, imageMedia.getId()); }
        } else if (element instanceof ExternalLinkElement) {
            result.put(kLinkType, kExternalLink);
            result.put(kHref, element.getHref());
            RectF rect = element.getRect();
            result.put(kLeft, rect.left);
            result.put(kRight, rect.right);
            result.put(kTop, rect.top);
            result.put(kBottom, rect.bottom);
            IMedia imageMedia = ((LinkElement)element).getImageMedia();
            if (imageMedia != null) {
                result.put(kImageMedia, imageMedia.getId()); }
        } else if (element instanceof AudioElement) {
            result.put(kLinkType, kAudioLink);
            RectF rect = element.getRect();
            result.put(kLeft, rect.left);
            result.put(kRight, rect.right);
            result.put(kTop, rect.top);
            result.put(kBottom, rect.bottom);
            AudioElement audioElement = (AudioElement)element;
            IMedia imageMedia = audioElement.getImageMedia();
            if (imageMedia != null) {
                result.put(kImageMedia, imageMedia.getId()); }
            result.put(kHref, element.getHref());
            result.put(kId, audioElement.getId());
            result.put(kHasControls, audioElement.hasControls());
            result.put(kAutoStart, audioElement.isAutoStart());
            result.put(kLoopCount, audioElement.getLoopCount());
            result.put(kControllable, audioElement.isControllable());
            result.put(kQueueId, audioElement.getQueueId());
            result.put(kToggleable, audioElement.isToggleable());
            result.put(kAudioElementCfi, audioElement.getAudioElementCfi());
            result.put(kPos, audioElement.getInitialPosition());
            result.put(kVideo, audioElement.isVideo());
        }
        return result;
    }

    @Override
    public int getPageDirection() { return mDirection; }

    @Override
    public String getBasePath() { return mBasePath; }

    @Override
    public int getPageOption() { return mPageOption; }

    /**
     * Rebuilds the page list from scratch from the current spines, so it must run after setup.
     * Option 0 gives one page per spine, options 2 and 3 hand each spine to the matching OMF add
     * method, and any other value leaves the new list empty.
     */
    @Override
    public void updatePageList(int pageOption) {
        Logger2.b(new Object[]{stringPageOption(pageOption)});
        mPageList = SvPageList.newInstance();
        mPageOption = pageOption;

        switch (mPageOption) {
        case 0: // spread off
            for (ISpine spine : this) {
                mPageList.add(spine);
            }
            break;
        case 1: // spread on
            // spread values: 0 none, 1 left, 2 right, 3 center, 4 auto
            ISpine prevSpine = null;
            // prevSpine is a spine waiting for a partner in the same spread, and prevIsFirst
            // records whether it was the book's first spine, which decides its side if it ends up
            // alone. Left-to-right example with spreads auto, none, left, right: spine 0 waits,
            // spine 1 flushes it as (empty, 0) and takes its own page, spine 2 waits as a left
            // page, and spine 3 pairs with it as (2, 3).
            boolean prevIsFirst = false;
            boolean isFirst = true;
            for (ISpine spine : this) {
                int spread = spine.getSpread();
                switch (spread) {
                case 0:
                case 3:
                    // flush the pending spine, then this one gets a page of its own
                    if (prevSpine != null) {
                        switch (prevSpine.getSpread()) {
                        case 0:
                        case 3:
                            mPageList.add(prevSpine);
                            break;
                        case 1:
                            mPageList.add(prevSpine, null);
                            break;
                        case 2:
                            mPageList.add(null, prevSpine);
                            break;
                        // An auto spine left without a partner takes the left slot if it was the
                        // first spine of a right-to-left book or a later spine of a left-to-right
                        // book; otherwise it takes the right slot.
                        case 4:
                            if (mDirection == 1) {
                                if (prevIsFirst) {
                                    mPageList.add(prevSpine, null);
                                } else {
                                    mPageList.add(null, prevSpine); }
                            } else {
                                if (prevIsFirst) {
                                    mPageList.add(null, prevSpine);
                                } else {
                                    mPageList.add(prevSpine, null); }
                            }
                            break;
                        }
                        prevIsFirst = false;
                        prevSpine = null;
                    }
                    mPageList.add(spine);
                    break;
                // A left spread spine closes a right-to-left pair at once, with the waiting spine,
                // possibly null, on the right. In left-to-right order it must wait for its right
                // partner, after flushing any spine already waiting.
                case 1:
                    if (mDirection == 1) {
                        mPageList.add(spine, prevSpine);
                        prevSpine = null;
                    } else {
                        if (prevSpine != null) {
                            if (prevIsFirst) {
                                mPageList.add(null, prevSpine);
                            } else {
                                mPageList.add(prevSpine, null); }
                        }
                        prevIsFirst = isFirst;
                        prevSpine = spine;
                    }
                    break;
                // Mirror of the left case: in left-to-right order a right spread spine closes the
                // pair with the waiting spine, possibly null, on the left; in right-to-left order
                // it waits for a left partner.
                case 2:
                    if (mDirection == 0) {
                        mPageList.add(prevSpine, spine);
                        prevIsFirst = false;
                        prevSpine = null;
                    } else {
                        if (prevSpine != null) {
                            if (prevIsFirst) {
                                mPageList.add(prevSpine, null);
                            } else {
                                mPageList.add(null, prevSpine); }
                        }
                        prevIsFirst = isFirst;
                        prevSpine = spine;
                    }
                    break;
                // An auto spine pairs with any waiting spine, placing the earlier one on the side
                // where reading starts: left in left-to-right books, right in right-to-left books.
                // With nothing waiting, it becomes the waiting spine.
                case 4:
                    if (prevSpine != null) {
                        if (mDirection == 1) {
                            mPageList.add(spine, prevSpine);
                        } else {
                            mPageList.add(prevSpine, spine); }
                        prevIsFirst = false;
                        prevSpine = null;
                    } else {
                        prevIsFirst = isFirst;
                        prevSpine = spine;
                    }
                    break;
                }
                isFirst = false;
            }
            // Flushes a spine still waiting after the last one. Unlike the flush inside the loop,
            // an auto spine here ignores prevIsFirst: it takes the right slot in right-to-left
            // books and the left slot otherwise.
            if (prevSpine != null) {
                switch (prevSpine.getSpread()) {
                case 0:
                case 3:
                    mPageList.add(prevSpine);
                    break;
                case 1:
                    mPageList.add(prevSpine, null);
                    break;
                case 2:
                    mPageList.add(null, prevSpine);
                    break;
                case 4:
                    if (mDirection == 1) {
                        mPageList.add(null, prevSpine);
                    } else {
                        mPageList.add(prevSpine, null); }
                    break;
                }
            }
            break;
        case 2: // OMF vertical
            for (ISpine spine : this) {
                mPageList.addAsOmfVertical(spine);
            }
            break;
        case 3: // OMF horizontal
            for (ISpine spine : this) {
                mPageList.addAsOmfHorizontal(spine);
            }
            break;
        }
    }

    /**
     * Gives a log name for a page option; any value other than 0 to 3 gives not-def.
     */
    public static String stringPageOption(int option) {
        String ret = "not-def";
        switch (option) {
        case 0: ret = "kSpreadOff"; break;
        case 1: ret = "kSpreadOn"; break;
        case 2: ret = "kOmfVertical"; break;
        case 3: ret = "kOmfHorizontal"; break;
        }
        return ret;
    }

    /**
     * An empty path leaves the list untouched. The base path is everything up to and including the
     * last slash: OEBPS/content.opf gives OEBPS/, while content.opf gives an empty base. An
     * IOException is only printed, a parse error is printed and rethrown, and an opened stream is
     * closed in every case.
     */
    private void parseSpineList(String path) throws XmlPullParserException  {
        if (TextUtils.isEmpty(path)) {
            return; }
        final int idx = path.lastIndexOf('/');
        if (idx >= 0) {
            mBasePath = path.substring(0, idx) + '/'; }
        else {
            mBasePath = ""; }
        InputStream istream = null;
        try {
            IEpubPackage.IStreamInfo streamInfo = mEpubPackage.getStream(path);
            istream = streamInfo.getStream();
            if (istream != null) {
                // The depth restarts at zero for each parse, so debug indentation starts flush.
                mTagIndent = 0;
                XmlPullParser parser = MyXmlPullParser.newInstance(quitCallback);
                parser.setInput(new InputStreamReader(IconProvider.decodeStream(istream)));
                parseOpf(parser, "");
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (istream != null) {
                    istream.close(); }
            } catch (IOException e) {
                e.printStackTrace(); }
        }
    }

    /**
     * Maps a pull-parser event code to its name through XmlPullParser.TYPES; a code outside that
     * table gives the text null.
     */
    private String getEventTypeName(int eventType) {
        final String [] TYPES = XmlPullParser.TYPES;
        final int size = TYPES.length;
        return (eventType < 0 || eventType >= size) ? "null" : TYPES[eventType];
    }

    private void debugLog(XmlPullParser parser) throws XmlPullParserException {
        final String TAG_NAME = parser.getName();
        final String TAG_TYPE = getEventTypeName(parser.getEventType());
        final String tab = debugIndent();
        Object [] param = new Object[] {tab, TAG_TYPE, TAG_NAME};
        Logger2.b(param);
    }

    /**
     * Returns the first mTagIndent characters of the pad string, so depth 3 gives three
     * characters; from depth 43 on, the whole string is returned.
     */
    private String debugIndent() {
        String spaces = "!!_________________________________________";
        String tab = spaces;
        if (mTagIndent < 43) {
            tab = spaces.substring(0, mTagIndent); }
        return tab;
    }

    /**
     * Scans the document until its end and hands each package element to parsePackage with an
     * empty prefix, so the package's children get steps such as /2 with nothing in front.
     */
    private void parseOpf(XmlPullParser parser, String PRFX) throws IOException,
                                                                    XmlPullParserException {
        boolean endDocument = false;
        debugLog(parser);
        while (!endDocument) {
            int eventType = parser.next();
            debugLog(parser);
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("package")) {
                    ++mTagIndent;
                    parsePackage(parser, PRFX);
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                endDocument = true;
            }
        }
    }

    /**
     * Gives the metadata, manifest and spine children the steps 2, 4 and 6 in the order they are
     * met, counting only those three names, and fails on an early end of document. In the usual
     * order the spine gets /6, so its itemref steps start with /6. The manifest must come before
     * the spine, because spine entries look up their media in the table the manifest fills.
     */
    private void parsePackage(XmlPullParser parser, String PRFX) throws IOException,
                                                                        XmlPullParserException {
        boolean doneParsing = false;
        int anonymous_count = 0;
        while (!doneParsing) {
            int eventType = parser.next();
            debugLog(parser);
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("metadata")) {
                    ++mTagIndent;
                    anonymous_count += 2;
                    String prefix = PRFX + "/" + anonymous_count;
                    parseMetadata(parser, prefix);
                }
                if (parser.getName().equalsIgnoreCase("manifest")) {
                    ++mTagIndent;
                    anonymous_count += 2;
                    String prefix = PRFX + "/" + anonymous_count;
                    parseManifest(parser, prefix);
                }
                if (parser.getName().equalsIgnoreCase("spine")) {
                    ++mTagIndent;
                    anonymous_count += 2;
                    String prefix = PRFX + "/" + anonymous_count;
                    parseSpine(parser, prefix);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equalsIgnoreCase("package")) {
                    --mTagIndent;
                    doneParsing = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document."); }
        }
    }

    /**
     * Skips the whole metadata block. It only remembers the latest opened tag name to balance the
     * indent, and stops at the closing metadata tag.
     */
    private void parseMetadata(XmlPullParser parser, String PRFX) throws IOException,
                                                                         XmlPullParserException {
        boolean doneParsing = false;
        String opened = null;
        while (!doneParsing) {
            int eventType = parser.next();
            debugLog(parser);
            if (eventType == XmlPullParser.START_TAG) {
                opened = parser.getName();
                ++mTagIndent;
            } else if (eventType == XmlPullParser.END_TAG) {
                if (opened != null && parser.getName().equalsIgnoreCase(opened)) {
                    --mTagIndent; continue; }
                if (parser.getName().equalsIgnoreCase("metadata")) {
                    --mTagIndent;
                    doneParsing = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document."); }
        }
    }

    /**
     * Turns each item element into a Media under mBasePath and stores it under its id. Attribute
     * names are matched ignoring case, and all five values are reset for each item, so a missing
     * attribute is null rather than carried over from the previous item.
     */
    private void parseManifest(XmlPullParser parser, String PRFX) throws IOException,
                                                                         XmlPullParserException {
        String mediaType = null;
        String id = null, href = null, properties = null;
        String fallback = null;
        boolean doneParsing = false;
        while (!doneParsing) {
            int eventType = parser.next();
            debugLog(parser);
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("item")) {
                    ++mTagIndent;
                    mediaType = null;
                    id = null;
                    href = null;
                    properties = null;
                    fallback = null;
                    final int size = parser.getAttributeCount();
                    for (int index = 0; index < size; ++index) {
                        String name = parser.getAttributeName(index);
                        if (TextUtils.isEmpty(name)) {
                            continue; }
                        if (name.equalsIgnoreCase("media-type")) {
                            mediaType = parser.getAttributeValue(index);
                        } else if (name.equalsIgnoreCase("id")) {
                            id = parser.getAttributeValue(index);
                        } else if (name.equalsIgnoreCase("href")) {
                            href = parser.getAttributeValue(index);
                        } else if (name.equalsIgnoreCase("properties")) {
                            properties = parser.getAttributeValue(index);
                        } else if (name.equalsIgnoreCase("fallback")) {
                            fallback = parser.getAttributeValue(index);
                        }
                    }
                    IMedia item = Media.newInstance(mBasePath, mediaType, id, href, properties, fallback);
                    mItemTable.put(id, item);
                    // The item whose properties mention nav becomes the navigation document. Its
                    // href is joined to the base folder and then to the package's virtual path:
                    // base OEBPS/, href nav.xhtml and virtual path /book give
                    // /book/OEBPS/nav.xhtml, which is registered with the package at once.
                    if (properties != null && properties.contains("nav")) {
                        mNavTocPath = new File(mEpubPackage.getVirtualPath(), (new File(mBasePath, href)).getPath()).getPath();
                        Logger2.b(new Object[]{mNavTocPath});
                        mEpubPackage.setTocUrlString(mNavTocPath, kDefTocFontSize);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equalsIgnoreCase("item")) {
                    --mTagIndent; continue; }
                if (parser.getName().equalsIgnoreCase("manifest")) {
                    --mTagIndent;
                    doneParsing = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document.");
            }
        }
    }

    /**
     * Reads the reading direction from the spine element's own attributes: only
     * page-progression-direction=rtl sets direction 1, and anything else leaves the current value.
     */
    private void parseSpine(XmlPullParser parser, String PRFX) throws IOException,
                                                                      XmlPullParserException {
        final int attribCount = parser.getAttributeCount();
        for (int idx = 0; idx < attribCount; ++idx) {
            if ("page-progression-direction".equalsIgnoreCase(parser.getAttributeName(idx)) &&
                "rtl".equalsIgnoreCase(parser.getAttributeValue(idx))) {
                mDirection = 1; }
        }

        boolean doneParsing = false;
        String idRef = null, properties = null;
        boolean isLinear = true;
        Spine prev = null;
        // Each itemref advances the step by 2, including ones later skipped, so steps follow the
        // itemref positions in the file. With prefix /6 the first itemref gets /6/2 and the second
        // /6/4, even if the first was skipped.
        int anonymous_count = 0;
        while (!doneParsing) {
            int eventType = parser.next();
            debugLog(parser);
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("itemref")) {
                    ++mTagIndent;
                    anonymous_count += 2;
                    // linear defaults to true for each itemref; when the attribute is present,
                    // only yes, in any case, keeps it true.
                    isLinear = true;
                    IMedia media = null;
                    int attrCnt = parser.getAttributeCount();
                    idRef = null;
                    properties = null;
                    for (int i = 0; i < attrCnt; ++i) {
                        String name = parser.getAttributeName(i);
                        if (TextUtils.isEmpty(name)) {
                            continue; }
                        if (kLiner.equalsIgnoreCase(name)) {
                            isLinear = parser.getAttributeValue(i).equalsIgnoreCase("yes"); }
                        else if ("idRef".equalsIgnoreCase(name)) {
                            idRef = parser.getAttributeValue(i);
                            // An idref that is not in the manifest leaves media null, and that
                            // itemref is then skipped below.
                            media = mItemTable.get(idRef); }
                        else if ("properties".equalsIgnoreCase(name)) {
                            properties = parser.getAttributeValue(i); }
                    }
                    if (media == null) {
                        continue; }
                    // spine cfi step
                    String prefix = PRFX + "/" + anonymous_count;
                    // Each new spine is linked to the one before and inserted at its own index.
                    // mLastSpineIndex counts only kept spines, so indexes run from 0 without gaps
                    // even when itemrefs are skipped. This constructor also runs parseContent for
                    // the media.
                    prev = new Spine(mLastSpineIndex, isLinear, media, properties, prefix, prev);
                    add(prev.getSpineIndex(), prev);
                    mLastSpineIndex++;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equalsIgnoreCase("itemref")) {
                    --mTagIndent; continue; }
                if (parser.getName().equalsIgnoreCase("spine")) {
                    --mTagIndent;
                    doneParsing = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document.");
            }
        }
    }

    /**
     * Rebuilds the media table and the spines from a cached JSON string. The list is cleared first
     * and cleared again on any JSON or IO error, so it ends either fully restored or empty; a
     * version other than SERIALIZED_DATA_VERSION also returns false with an empty list. Direction
     * and navigation path are set before the arrays are read and are not reset on failure.
     */
    private boolean deserialize(String params) {
        clear();
        try {
            final JSONObject overall = new JSONObject(params);
            if (overall.getInt(kVersion) != SERIALIZED_DATA_VERSION) {
                return false;
            }
            mDirection = overall.getInt(kContentDirection);
            mNavTocPath = overall.optString(kNavTocPath, null);
            Spine prevSpine;
            // The do-while(false) only groups the restore steps; its single pass always ends in
            // the return.
            do {
                final JSONArray mediaList = overall.getJSONArray(kMediaList);
                for (int ix = 0; ix < mediaList.length(); ++ix) {
                    IMedia media = createMedia(mediaList.getJSONObject(ix));
                    mItemTable.put(media.getId(), media);
                    Logger2.b(new Object[]{media.toString()});
                }

                // Spines are relinked in array order, each to the one before it, which matches the
                // order serialize wrote them in.
                prevSpine = null;
                final JSONArray spineList = overall.getJSONArray(kSpineList);
                for (int ix = 0; ix < spineList.length(); ++ix) {
                    prevSpine = createSpine(spineList.getJSONObject(ix), prevSpine);
                    add(prevSpine);
                    Logger2.b(new Object[]{prevSpine.toString()});
                }
                return true;
            } while(false);
        } catch (IOException | JSONException ignored) {}
        clear();
        return false;
    }

    /**
     * Every field except properties and fallback is required; a missing one throws JSONException,
     * which makes deserialize fail.
     */
    private IMedia createMedia(JSONObject jsonObject) throws IOException, JSONException {
        return Media.newInstance(
                jsonObject.getString(kBasePath),
                jsonObject.getString(kMediaType),
                jsonObject.getString(kId),
                jsonObject.getString(kHref),
                jsonObject.optString(kProperties),
                jsonObject.optString(kFallback));
    }

    /**
     * This uses the constructor that skips parseContent, so cached spines do no media parsing.
     * A missing kImageMedia key gives a spine with no image media.
     */
    private Spine createSpine(JSONObject jsonObject, Spine prevSpine) throws JSONException {
        // The constructor recomputes the spread from the stored properties, so spread is not
        // cached separately. A missing linear key reads as false here, unlike the parser's default
        // of true.
        Spine spine = new Spine(
                jsonObject.getInt(kIndex),
                jsonObject.optBoolean(kLiner, false),
                mItemTable.get(jsonObject.getString(kMedia)),
                jsonObject.optString(kProperties),
                jsonObject.getString(kCfi),
                !TextUtils.isEmpty(jsonObject.optString(kImageMedia)) ?
                        mItemTable.get(jsonObject.getString(kImageMedia)) : null,
                prevSpine);
        // Viewport keys are required here, since serialize always writes them.
        final int width = jsonObject.getInt(kViewportW);
        final int height = jsonObject.getInt(kViewportH);
        spine.setViewport(new RectF(0, 0, width, height));
        List<IAreaElement> areaElements = spine.getAreaElementList();
        JSONArray jsonArray = jsonObject.getJSONArray(kAreaList);
        for (int ix = 0; ix < jsonArray.length(); ++ix) {
            IAreaElement element = createAreaElement(jsonArray.getJSONObject(ix));
            if (element != null) {
                areaElements.add(element); }
        }
        return spine;
    }

    /**
     * Rebuilds one element from its kLinkType code; an unknown code gives null, which createSpine
     * skips. Link elements get image media only when a stored id leads to a table entry.
     */
    private IAreaElement createAreaElement(JSONObject jsonObject) throws JSONException {
        IAreaElement areaElement = null;
        switch (jsonObject.getInt(kLinkType)) {
        case kInternalLink:
            RectF rectInternal = new RectF();
            rectInternal.left = (float)jsonObject.getDouble(kLeft);
            rectInternal.right = (float)jsonObject.getDouble(kRight);
            rectInternal.top = (float)jsonObject.getDouble(kTop);
            rectInternal.bottom = (float)jsonObject.getDouble(kBottom);
            areaElement = new InternalLinkElement(jsonObject.getString(kHref), rectInternal);
            IMedia imageMedia = !TextUtils.isEmpty(jsonObject.optString(kImageMedia)) ?
                                mItemTable.get(jsonObject.getString(kImageMedia)) : null;
            if (imageMedia != null) {
                ((LinkElement)areaElement).setImageMedia(imageMedia); }
            break;
        case kExternalLink:
            RectF rectExternal = new RectF();
            rectExternal.left = (float)jsonObject.getDouble(kLeft);
            rectExternal.right = (float)jsonObject.getDouble(kRight);
            rectExternal.top = (float)jsonObject.getDouble(kTop);
            rectExternal.bottom = (float)jsonObject.getDouble(kBottom);
            areaElement = new ExternalLinkElement(jsonObject.getString(kHref), rectExternal);
            imageMedia = !TextUtils.isEmpty(jsonObject.optString(kImageMedia)) ?
                                mItemTable.get(jsonObject.getString(kImageMedia)) : null;
            if (imageMedia != null) {
                ((LinkElement)areaElement).setImageMedia(imageMedia); }
            break;
        case kAudioLink:
            RectF rectAudio = new RectF();
            rectAudio.left = (float)jsonObject.getDouble(kLeft);
            rectAudio.right = (float)jsonObject.getDouble(kRight);
            rectAudio.top = (float)jsonObject.getDouble(kTop);
            rectAudio.bottom = (float)jsonObject.getDouble(kBottom);
            // Audio elements take the image media as a constructor argument; it is null when no id
            // was stored.
            imageMedia = !TextUtils.isEmpty(jsonObject.optString(kImageMedia)) ?
                           mItemTable.get(jsonObject.getString(kImageMedia)) : null;
            String href = jsonObject.getString(kHref);
            String id = jsonObject.getString(kId);
            boolean hasControls = jsonObject.getBoolean(kHasControls);
            boolean autoStart = jsonObject.getBoolean(kAutoStart);
            int loopCount = jsonObject.getInt(kLoopCount);
            boolean controllable = jsonObject.getBoolean(kControllable);
            int queueId = jsonObject.getInt(kQueueId);
            boolean toggleable = jsonObject.getBoolean(kToggleable);
            String audioElementCfi = jsonObject.getString(kAudioElementCfi);
            int initialPosition = jsonObject.getInt(kPos);
            boolean video = jsonObject.getBoolean(kVideo);
            areaElement = new AudioElement(rectAudio, imageMedia, href, id, hasControls, autoStart,
                                            loopCount, controllable, queueId, toggleable,
                                            audioElementCfi, initialPosition, video);
            break;
        default:
            break;
        }
        return areaElement;
    }

    /**
     * Normalizes the given CFI with CFIUtils.normalizeStep, then returns the first spine whose
     * stored step equals it ignoring case. Empty input or no match gives null, and the scan visits
     * spines one by one.
     */
    @Override
    public ISpine getSpineByCFI(String contentCfi) {
        if (!TextUtils.isEmpty(contentCfi)) {
            contentCfi = CFIUtils.normalizeStep(contentCfi);
            for (ISpine item : this) {
                if (contentCfi.equalsIgnoreCase(item.getCfiStep())) {
                    return item; }
            }
        }
        return null;
    }

    /**
     * Goes from CFI to spine to page; null if either step finds nothing.
     */
    @Override
    public ISvPage getSvPageByCfi(String contentCfi) {
        ISpine spine = getSpineByCFI(contentCfi);
        ISvPage picts = null;
        if (spine != null) {
            picts = getSvPageBySpineIndex(spine.getSpineIndex()); }
        Logger2.b(new Object[] { ((picts != null) ? picts.toString() : "(null)"), contentCfi });
        return picts;
    }

    /**
     * Picks the spine that identifies a page: the center spine when there is one, otherwise the
     * side where reading starts, falling back to the other side. A step of /6/4 gives
     * epubcfi(/6/4). The result is null when the page or every slot is empty, or when there is no
     * center spine and the direction is neither 0 nor 1.
     */
    @Override
    public String getCfiByPageId(int pageId) {
        String cfi = null;
        ISvPage page = mPageList.get(pageId);
        if (page != null) {
            ISpine spine = page.getCenterSpine();
            if (spine == null) {
                switch (mDirection) {
                case 0: // left-to-right
                    spine = page.getLeftSpine();
                    if (spine == null) {
                        spine = page.getRightSpine(); }
                    break;
                case 1: // right-to-left
                    spine = page.getRightSpine();
                    if (spine == null) {
                        spine = page.getLeftSpine(); }
                    break;
                }
            }
            if (spine != null) {
                try {
                    cfi = String.format(Locale.US, "epubcfi(%s)", spine.getCfiStep());
                } catch (Exception ignored) {}
            }
        }
        Logger2.b(new Object[] { !TextUtils.isEmpty(cfi) ? cfi : "null", pageId });
        return cfi;
    }

    /**
     * Delegates to the page list, so updatePageList must have run.
     */
    @Override
    public int getMaxPageNumber() { return mPageList.getMaxPageNumber(); }

    @Override
    public ISvPage getPage(int pageId) { return mPageList.get(pageId); }

    /**
     * Accepts 1 through getMaxPageNumber and scans every page without stopping, so if several
     * pages cover the number, the last one wins. Gives null when the number is out of range or not
     * found.
     */
    @Override
    public ISvPage getPageByPageNumber(int pageNumber) {
        ISvPage target = null;
        if (pageNumber > 0 && pageNumber <= mPageList.getMaxPageNumber()) {
            for (ISvPage t : mPageList) {
                if (t.getLowPageNumber() == pageNumber ||
                    t.getHighPageNumber() == pageNumber) {
                    target = t; }
            }
        }
        return target;
    }

    /**
     * Finds the first page holding the spine in its left, right or center slot; an index outside 0
     * to size-1 returns null without scanning.
     */
    @Override
    public ISvPage getSvPageBySpineIndex(int spineIndex) {
        if (spineIndex >= 0 && spineIndex < this.size()) {
            for (ISvPage page : mPageList) {
                final ISpine leftSpine = page.getLeftSpine();
                if (leftSpine != null && leftSpine.getSpineIndex() == spineIndex) {
                    return page; }
                final ISpine rightSpine = page.getRightSpine();
                if (rightSpine != null && rightSpine.getSpineIndex() == spineIndex) {
                    return page; }
                final ISpine centerSpine = page.getCenterSpine();
                if (centerSpine != null && centerSpine.getSpineIndex() == spineIndex) {
                    return page; }
            }
        }
        return null;
    }

    @Override
    public IMediaTable getItemTable() { return mItemTable; }

    public void setReady(boolean ready) { bReady = ready; }

    @Override
    public boolean isReady() { return bReady; }

    /**
     * Returns the following page id, or -1 past the end: with five pages, 0 gives 1 and 4 gives
     * -1.
     */
    @Override
    public int nextPageId(int currentPageId) {
        final int nextPageId = currentPageId + 1;
        return (nextPageId >= 0 && nextPageId < mPageList.size()) ? nextPageId : -1;
    }

    /**
     * Returns the preceding page id, or -1 before the start: 0 gives -1, and with five pages 4
     * gives 3.
     */
    @Override
    public int prevPageId(int currentPageId) {
        final int prevPageId = currentPageId - 1;
        return (prevPageId >= 0 && prevPageId < mPageList.size()) ? prevPageId : -1;
    }

    /**
     * One spine entry: its index, linear flag, media, properties and derived spread, CFI step,
     * viewport, area elements and neighbours. For image media it also holds the current bitmap,
     * taken from the shared BitmapPool or drawn by its own GifDecoder.
     */
    public class Spine implements ISpine {
        private int mSpineIndex;
        private boolean bLiner;
        private int mSpread, mSampleSize;
        private String mCfiStep;
        private String mProperties;
        private IMedia mMedia;
        private List<IAreaElement> mAreaElements;
        private RectF mViewport;
        /**
         * Neighbour links, filled in as each spine is created with the previous one.
         */
        ISpine mPrevSpine, mNextSpine;
        private IMedia mImageMedia;

        /**
         * Animation state: the decoder is made on the first getBitmap for media type 6,
         * mAgifLoopIndex counts completed passes, and bAdvance asks the next getBitmap to redraw
         * after advance.
         */
        private Bitmap mBitmap;
        private GifDecoder gifDecoder;
        private int mAgifLoopIndex;
        private boolean bAdvance;

        /**
         * Used while parsing the OPF: besides storing the fields and linking to the previous
         * spine, it runs parseContent to set the image media from the media type.
         */
        public Spine(int index, boolean isLiner, IMedia media, String properties, String cfiStep, Spine previous) {
            mSpineIndex = index;
            bLiner = isLiner;
            mMedia = media;
            mProperties = properties;
            mSpread = MediaUtil.getSpread(properties);
            mCfiStep = cfiStep;
            mAreaElements = new LinkedList<>();
            mSampleSize = NOT_YET_INITIALIZED;
            if (previous != null) {
                previous.mNextSpine = this; }
            mPrevSpine = previous;
            parseContent();
        }

        /**
         * Differs from the other constructor only in taking the image media as an argument instead
         * of deriving it.
         */
        public Spine(int index, boolean isLiner, IMedia media, String properties, String cfiStep, IMedia imageMedia, Spine previous) {
            mSpineIndex = index;
            bLiner = isLiner;
            mMedia = media;
            mProperties = properties;
            mSpread = MediaUtil.getSpread(properties);
            mCfiStep = cfiStep;
            mAreaElements = new LinkedList<>();
            mSampleSize = NOT_YET_INITIALIZED;
            if (previous != null) {
                previous.mNextSpine = this; }
            mPrevSpine = previous;
            mImageMedia = imageMedia;
        }

        /**
         * Sets the image media from the media type id. Ids 1, 2 and 6 use the spine's own media,
         * ids 0 and 3 go to mediaUtil.parse with this spine, and 7, 8 and any other id leave the
         * spine without image media.
         */
        private void parseContent() {
            if (mBitmap == null) {
                switch (mMedia.getMediaTypeId()) {
                case 0:
                case 3:
                    mediaUtil.parse(this);
                    break;
                case 1:
                case 2:
                    mImageMedia = mMedia;
                    break;
                case 6:
                    mImageMedia = mMedia;
                    break;
                case 7:
                case 8:
                    break;
                default:
                    mImageMedia = null;
                    break;
                }
            } else {
                Logger2.b(new Object[0]);
            }
        }

        @Override
        public int getSpineIndex() { return mSpineIndex; }

        @Override
        public int getPageNumber() { return mSpineIndex + 1; }

        @Override
        public int getSpread() { return mSpread; }

        @Override
        public String getProperties() { return mProperties; }

        @Override
        public String getCfiStep() { return mCfiStep; }

        @Override
        public IMedia getMedia() { return mMedia; }

        @Override
        public void setViewport(RectF rectF) { mViewport = rectF; }

        @Override
        public RectF getViewport() { return mViewport; }

        @Override
        public List<IAreaElement> getAreaElementList() { return mAreaElements; }

        @Override
        public boolean isLinear() { return bLiner; }

        @Override
        public boolean isFirst() { return (mSpineIndex == 0); }

        @Override
        public boolean isLast() { return (mSpineIndex == (SpineList.this.size() - 1)); }

        @Override
        public boolean hasImageMedia() { return (mImageMedia != null); }

        @Override
        public IMedia getImageMedia() { return mImageMedia; }

        @Override
        public void setImageMedia(IMedia media) { mImageMedia = media; }

        @Override
        public ISpine prevSpine() { return mPrevSpine; }

        @Override
        public ISpine nextSpine() { return mNextSpine; }

        /**
         * Returns the current picture for the image media, or null. For type 6 the decoder is made
         * on the first call, and a frame is drawn only when there is no bitmap yet or advance has
         * run since the last draw. For types 1 and 2 the bitmap comes from the pool under the
         * spine index and is fetched again when the pool reports the held one invalid.
         */
        @Override
        public Bitmap getBitmap() {
            if (mImageMedia != null) {
                switch (mImageMedia.getMediaTypeId()) {
                case 6:
                    // animated image, decoded frame by frame
                    if (gifDecoder == null) {
                        String imagePath = mImageMedia.getPackagePath();
                        try {
                            gifDecoder = new GifDecoder();
                            // loopCount is set to 1 before decoding; isAnimationActive compares
                            // completed passes with whatever value it holds afterwards.
                            gifDecoder.loopCount = 1;
                            gifDecoder.blockBuffer = new byte[256];
                            gifDecoder.blockSize = 0;
                            IEpubPackage.IStreamInfo streamInfo = mEpubPackage.getStream(imagePath);
                            int rc = gifDecoder.decodeStream(streamInfo.getStream());
                            // 0: decoded successfully
                            if (rc == 0) {
                                advance();
                                // The pass counter is cleared after advance, because advance
                                // counts a pass when the frame it moves to is the last one.
                                mAgifLoopIndex = 0;
                            }
                        } catch (IOException ignored) {
                            // Dropping the decoder makes the next call build a new one and try the
                            // stream again.
                            gifDecoder = null;
                        }
                    }

                    if (mBitmap == null || bAdvance) {
                        if (gifDecoder != null) {
                            // Drawing holds the decoder's lock, the same lock cleanup takes while
                            // recycling the decoder's bitmaps.
                            synchronized (gifDecoder) {
                                if (gifDecoder.frameTotal <= 0 || gifDecoder.frameIndex < 0 || gifDecoder.canvasBitmap == null) {
                                    mBitmap = null;
                                } else {
                                    final GifFrame frame = gifDecoder.frames.get(gifDecoder.frameIndex);
                                    if (frame.localColorTable == null) {
                                        gifDecoder.activeColorTable = gifDecoder.globalColorTable;
                                    } else {
                                        gifDecoder.activeColorTable = frame.localColorTable;
                                        if (gifDecoder.lastTransparentIndex == frame.transparentIndex) {
                                            gifDecoder.transparentCount = 0;
                                        }
                                    }
                                    // A transparent frame's color table entry is set to 0 only
                                    // while that frame is drawn and is restored afterwards, so the
                                    // shared table is unchanged for other frames.
                                    int saveColorValue = 0;
                                    if (frame.hasTransparency) {
                                        saveColorValue = gifDecoder.activeColorTable[frame.transparentIndex];
                                        gifDecoder.activeColorTable[frame.transparentIndex] = 0;
                                    }
                                    if (gifDecoder.activeColorTable == null) {
                                        Log.w("g", "No Valid Color Table");
                                        gifDecoder.status = 1;
                                        mBitmap = null;
                                    } else {
                                        gifDecoder.drawFrame(gifDecoder.frameIndex);
                                        if (frame.hasTransparency) {
                                            gifDecoder.activeColorTable[frame.transparentIndex] = saveColorValue; }
                                        // The bitmap handed out is the decoder's canvas itself, so
                                        // later draws change it in place.
                                        mBitmap = gifDecoder.canvasBitmap;
                                    }
                                }
                                // Clearing the flag makes repeated calls return the same frame
                                // until advance is called again.
                                bAdvance = false;
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                    BitmapPool pool = BitmapPool.getInstance();
                    if (mBitmap == null || !pool.isValid(mBitmap)) {
                        mBitmap = pool.getBitmap(mSpineIndex);
                    }
                    break;
                default:
                    break;
                }
            }
            return mBitmap;
        }

        /**
         * Display time of the current frame in milliseconds, or -1 when there is no decoder or no
         * valid frame index.
         */
        @Override
        public int getDelay() {
            int msec = -1;
            if (gifDecoder != null) {
                if (gifDecoder.frameTotal > 0 && gifDecoder.frameIndex >= 0) {
                    int n = gifDecoder.frameIndex;
                    if (n >= 0 && n < gifDecoder.frameTotal) {
                        msec = gifDecoder.frames.get(n).delayMs; }
                }
            }
            return msec;
        }

        /**
         * Moves to the next frame, wrapping to 0 after the last one, and flags a redraw. The pass
         * counter rises when the new index is the last frame: with 3 frames, moving from 1 to 2
         * counts a pass.
         */
        @Override
        public void advance() {
            if (gifDecoder != null) {
                gifDecoder.frameIndex += 1;
                gifDecoder.frameIndex %= gifDecoder.frameTotal;
                bAdvance = true;
                final int advancedIndex= gifDecoder.frameIndex + 1;
                if (advancedIndex == gifDecoder.frameTotal) ++mAgifLoopIndex;
            }
        }

        /**
         * Releases the picture. A decoder's frame and canvas bitmaps are recycled under its lock
         * and the decoder is dropped, so the next getBitmap builds a new one; a pooled bitmap is
         * handed back to the pool by spine index.
         */
        @Override
        public void cleanup() {
            if (gifDecoder != null) {
                synchronized (gifDecoder) {
                    gifDecoder.frameBitmap.recycle();
                    gifDecoder.frameBitmap = null;
                    gifDecoder.canvasBitmap.recycle();
                    gifDecoder.canvasBitmap = null;
                }
                gifDecoder = null;
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
            } else if (mBitmap != null) {
                BitmapPool.getInstance().releaseBitmap(mSpineIndex, false);
                mBitmap = null;
            }
        }

        /**
         * Counts as animated only with more than one frame.
         */
        @Override
        public boolean hasAnimation() { return (gifDecoder != null && gifDecoder.frameTotal > 1); }

        /**
         * Active while completed passes stay below loopCount, or always when loopCount is 0; false
         * when there is no decoder.
         */
        @Override
        public boolean isAnimationActive() {
            boolean flag = false;
            if (gifDecoder != null) {
                flag = (mAgifLoopIndex < gifDecoder.loopCount || gifDecoder.loopCount == 0);
            }
            return flag;
        }

        /**
         * Needs a decoder, which only getBitmap creates. Setting the index to -1 makes advance
         * land on frame 0 and ask for a redraw; the pass counter is cleared last because advance
         * counts a pass on a one-frame image.
         */
        @Override
        public void resetAnimation() {
            gifDecoder.frameIndex = -1;
            advance();
            mAgifLoopIndex = 0;
        }

        /**
         * Text for a spread code from 0 to 4; any other value shows as auto.
         */
        private String spread(int spread) {
            String[] items = new String[] { "none", "left", "right", "center", "auto" };
            return ((spread >= 0) && (spread < 5) ? items[spread] : "auto");
        }

        @Override
        public String toString() {
            // The spread is printed by name, so code 2 appears as right.
            return String.format(Locale.US, "id:%04d media:%s cfiStep:%s sampleSize:%d linear:%b properties:%s spread;%s",
                        mSpineIndex, mMedia.toString(), mCfiStep, mSampleSize, bLiner, mProperties, spread(mSpread));
        }
    } // class Spine
}
