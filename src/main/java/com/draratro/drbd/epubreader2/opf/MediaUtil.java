/*
 * Pulls clickable areas, audio and video elements, cover images and a viewport out of one EPUB
 * spine item by pull-parsing its markup, and stores them on the spine through its area element
 * list, setImageMedia and setViewport. parse() picks a path by the item's media type id: id 0 is
 * walked tag by tag in parseXHTML, id 3 is scanned for its first svg element, and any other id is
 * ignored. Handlers for a, div, img and svg read their element's whole subtree from the shared
 * parser, so each must leave it on the element's own end tag and report every start and end tag to
 * parseContext. That keeps parseContext balanced, and it supplies CFI steps and local viewports.
 * The body and meta viewports are instance state: they are cleared for each XHTML item and read by
 * later handlers, with the body viewport taking precedence. getSpread and parseValue are static
 * helpers that use no instance state.
 */
package com.draratro.drbd.epubreader2.opf;

import debug.DebugReport;

import com.draratro.drbd.epubreader2.sview.CFIUtils;
import util.IconProvider;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubPackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.LogHolder;
import logging.Logger2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MediaUtil implements IMediaUtil {
    static final String ATTR_AUTOPLAY = "autoplay";
    static final String ATTR_CONTENT = "content";
    static final String ATTR_CONTROLS = "controls";
    static final String ATTR_DATA_PARAMS = "data-params";
    static final String ATTR_DATA_SRC = "data-src";
    static final String ATTR_DEVICE_HEIGHT = "device-height";
    static final String ATTR_DEVICE_WIDTH = "device-width";
    static final String ATTR_HEIGHT = "height";
    static final String ATTR_HREF = "href";
    static final String ATTR_LOOP = "loop";
    static final String ATTR_NAME = "name";
    static final String ATTR_POSTER = "poster";
    static final String ATTR_SRC = "src";
    static final String ATTR_STYLE = "style";
    static final String ATTR_VIEWBOX = "viewBox";
    static final String ATTR_WIDTH = "width";
    static final String ATTR_X = "x";
    static final String ATTR_XLINK_HREF = "xlink:href";
    static final String ATTR_Y = "y";
    private static final String TAG_A = "a";
    private static final String TAG_BODY = "body";
    private static final String TAG_DIV = "div";
    private static final String TAG_HTML = "html";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMG = "img";
    private static final String TAG_META = "meta";
    private static final String TAG_RECT = "rect";
    private static final String TAG_SVG = "svg";
    private static final String TAG_VIDEO = "video";
    /**
     * Bit values that getSpread ORs together. Any mix of them gives an index from 0 to 15 into
     * spreadRuleTable.
     */
    private static final int fSpreadCenter = 4;
    private static final int fSpreadLeft = 1;
    private static final int fSpreadNone = 8;
    private static final int fSpreadRight = 2;
    /**
     * Both groups may be empty, so this pattern matches at index 0 of any string: group 1 holds
     * the leading digits and group 2 holds the rest.
     */
    private static final Pattern valPattern = Pattern.compile("(\\d*)(.*)");
    /**
     * Maps a flag mask to a result. Index 0 (no flags) gives fSpreadCenter, 1 (left) gives
     * fSpreadLeft, 2 (right) gives fSpreadRight, 3 (left and right) gives fSpreadCenter, 4 to 7
     * (center with or without left or right) give 3, and any mask with fSpreadNone (8 to 15) gives
     * 0.
     */
    private static final int[] spreadRuleTable = new int[]{fSpreadCenter, fSpreadLeft, fSpreadRight, fSpreadCenter, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rectangle taken from the body element's style. Every handler uses it first and falls back to
     * mMetaViewport. It is set again at each body tag, possibly to null.
     */
    private RectF mBodyViewport;
    /**
     * Viewport from a viewport meta tag. It stays non-null only when both its width and its height
     * came out nonzero.
     */
    private RectF mMetaViewport;
    /**
     * Tag tracker that gives CFI steps and local viewports. It must see exactly one startTag and
     * one endTag per element, so consuming handlers report the tags they read themselves.
     */
    private IParseContext parseContext = new ParseContext();
    private IEpubPackage mPackage;
    private IMediaTable mediaTable;

    private MediaUtil(IEpubPackage iep, IMediaTable table) {
        mPackage = iep;
        mediaTable = table;
    }

	/**
	 * Splits the properties on runs of spaces only, so a tab-separated pair stays a single
	 * unmatched token. Unknown tokens and repeated tokens change nothing, because OR is
	 * idempotent. A null or empty string gives mask 0.
	 */
	public static int getSpread(final String properties) {
        int flags = 0;
        if (!TextUtils.isEmpty(properties)) {
            // значения свойства собираются в битовую маску
            for (String property : properties.split("[ ]+")) {
                if ("page-spread-left".equalsIgnoreCase(property)) {
                    flags |= fSpreadLeft;
                }
                if ("rendition:page-spread-left".equalsIgnoreCase(property)) {
                    flags |= fSpreadLeft;
                }
                if ("page-spread-right".equalsIgnoreCase(property)) {
                    flags |= fSpreadRight;
                }
                if ("rendition:page-spread-right".equalsIgnoreCase(property)) {
                    flags |= fSpreadRight;
                }
                if ("page-spread-center".equalsIgnoreCase(property)) {
                    flags |= fSpreadCenter;
                }
                if ("rendition:page-spread-center".equalsIgnoreCase(property)) {
                    flags |= fSpreadCenter;
                }
                if ("rendition:spread-none".equalsIgnoreCase(property)) {
                    flags |= fSpreadNone;
                }
            }
        }
        // Example: "rendition:page-spread-left page-spread-right" gives mask 3, and table[3]
        // returns fSpreadCenter. "page-spread-center" gives mask 4, and table[4] returns 3.
        return MediaUtil.spreadRuleTable[flags & 0xF];
    }

    /**
     * Builds an area for an a element. The position and size come from parseContext's current
     * local viewport, not from the viewbox argument, which is only passed through. It returns null
     * when there is no local viewport, even if the caller had a body or meta viewport.
     */
    private ILinkElement linkElementFactory(IMedia media, String href, RectF viewbox) throws XmlPullParserException, IOException {
        RectF area = this.parseContext.getLocalViewport();
        if (area == null) {
			return null;
		}

        // Relative hrefs go to an internal link with a package path. Absolute URIs, for example
        // ones with a scheme, go to an external link unchanged.
        if (Uri.parse(href).isRelative()) {
            String path = media.getBasePath() + media.getHref();
            // 47 is '/', so this keeps the directory of the current document. Example: "OEBPS/"
            // plus "text/p1.xhtml" is trimmed to "OEBPS/text/", and "../img/c.png" then resolves
            // to "OEBPS/img/c.png".
            int pos = path.lastIndexOf(47);
            if (pos >= 0) {
                path = path.substring(0, pos + 1);
            }
            path = makeCanonicalPartialPath(path, href);
            float spineX = area.left;
            float spineY = area.top;

            // The width is right minus left and the height is bottom minus top, measured from the
            // local viewport's origin.
            return InternalLinkElement.newInstance(path, spineX, spineY, area.right - area.left, area.bottom - spineY, viewbox);
        }
        float spineX = area.left;
        float spineY = area.top;
        return ExternalLinkElement.newInstance(href, spineX, spineY, area.right - area.left, area.bottom - spineY, viewbox);
    }

    public static IMediaUtil newInstance(IEpubPackage iep, IMediaTable table) {
        return new MediaUtil(iep, table);
    }

    /**
     * Called on an a start tag that parseXHTML has already passed to parseContext. It reads every
     * event up to the matching </a>, so parseXHTML never sees this element's children. A link area
     * is added only when an href, a viewport and a local viewport all exist.
     */
    private void parseA(IMedia media, XmlPullParser xpp, ISpine spine) throws XmlPullParserException, IOException {
        String href = xpp.getAttributeValue("", "href");
        RectF r = this.mBodyViewport;
        if (r == null) {
			r = this.mMetaViewport;
		}
        // The body or meta rectangle only decides whether a link is built. It is also passed on as
        // the link's viewbox.
        ILinkElement link = (r == null || href == null) ? null : linkElementFactory(media, href, r);
        int eventType = xpp.next();
        Logger2.debug(new Object[0]);
        // Stops only at an </a> at depth 0. Nested a elements raise depth at their start tag, so
        // their end tags do not end the loop. Reaching END_DOCUMENT (1) first throws.
        for (int depth = 0; !(eventType == 3 && TAG_A.equalsIgnoreCase(xpp.getName()) && depth == 0); eventType = xpp.next()) {
            Object[] objArr = new Object[]{Integer.valueOf(eventType), xpp.getName(), Integer.valueOf(depth)};
            Logger2.debug(objArr);
            if (eventType == 1) {
                throw new XmlPullParserException("unexpected end of document");
            }
            if (eventType != 2) {
                if (eventType == 3) {
                    this.parseContext.endTag(xpp);
                    depth--;
                }
            } else {
                this.parseContext.startTag(xpp);
                if (link != null) {
                    IMedia img = null;
                    String name = xpp.getName();
                    if (TAG_IMG.equalsIgnoreCase(name)) {
                        // processIMG дочитывает элемент до закрывающего тега
                        img = processIMG(media, xpp);
                    } else {
                        depth++;
                    }
                    if (TAG_SVG.equalsIgnoreCase(name)) {
                        img = processSVG(spine, media, xpp);
                        depth--;
                    }
                    if (img != null) {
                        link.setImageMedia(img);
                    }
                    // Every image found inside the link is given to the link, but the spine takes
                    // one only while it has none, so the first image found wins there.
                    if (!spine.hasImageMedia() && img != null) {
                        spine.setImageMedia(img);
                    }
                } else {
                    depth++;
                }
            }
        }
        // Closes the a element in parseContext. The loop stopped before its end tag could go
        // through the END_TAG branch.
        this.parseContext.endTag(xpp);
        if (link != null) {
            spine.getAreaElementList().add(link);
        }
        Logger2.debug(new Object[0]);
    }

    /**
     * Same walk as parseA but for a div carrying data-src. The audio element is built up front
     * from data-params, style, the viewport and a CFI. It is added to the spine only after the
     * closing </div> at depth 0 has been reached.
     */
    private void parseAudioDiv(IMedia media, XmlPullParser xpp, ISpine spine, String skipback) throws XmlPullParserException, IOException {
        String params = xpp.getAttributeValue("", "data-params");
        String style = xpp.getAttributeValue("", "style");
        // parseXHTML has already called startTag for this div, so the context step points at the
        // div itself.
        String cfi = CFIUtils.combine(spine.getCfiStep(), this.parseContext.getCfiStep());
        RectF r = this.mBodyViewport;
        if (r == null) {
			r = this.mMetaViewport;
		}
        IAudioElement audioElem = r != null ? AudioElement.newInstance(skipback, params, style, r, cfi) : null;
        int eventType = xpp.next();
        Logger2.debug(new Object[0]);
        for (int depth = 0; !(eventType == 3 && TAG_DIV.equalsIgnoreCase(xpp.getName()) && depth == 0); eventType = xpp.next()) {
            Object[] objArr = new Object[]{Integer.valueOf(eventType), xpp.getName(), Integer.valueOf(depth)};
            Logger2.debug(objArr);
            if (eventType == 1) {
                throw new XmlPullParserException("unexpected end of document");
            }
            if (eventType != 2) {
                if (eventType == 3) {
                    this.parseContext.endTag(xpp);
                    depth--;
                }
            } else {
                this.parseContext.startTag(xpp);
                if (audioElem != null) {
                    IMedia img = null;
                    String name = xpp.getName();
                    // Unlike parseA, these tag checks are case-sensitive, so IMG or SVG children
                    // are counted as plain nested elements and their images are not picked up.
                    if (TAG_IMG.equals(name)) {
                        // processIMG дочитывает элемент до закрывающего тега
                        img = processIMG(media, xpp);
                    } else {
                        depth++;
                    }
                    if (TAG_SVG.equals(name)) {
                        img = processSVG(spine, media, xpp);
                        depth--;
                    }
                    if (img != null) {
                        audioElem.setImageMedia(img);
                    }
                    if (!spine.hasImageMedia() && img != null) {
                        spine.setImageMedia(img);
                    }
                } else {
                    depth++;
                }
            }
        }
        this.parseContext.endTag(xpp);
        if (audioElem != null) {
            spine.getAreaElementList().add(audioElem);
        }
        Logger2.debug(new Object[0]);
    }

    /**
     * Handles an img carrying data-src as an audio element whose picture is the img's own src. It
     * does not read the subtree, so the img's end tag returns to parseXHTML, which closes it in
     * parseContext.
     */
    private void parseAudioImg(IMedia media, XmlPullParser xpp, ISpine spine, String skipback) throws XmlPullParserException, IOException {
        String params = xpp.getAttributeValue("", "data-params");
        String style = xpp.getAttributeValue("", "style");
        String cfi = CFIUtils.combine(spine.getCfiStep(), this.parseContext.getCfiStep());
        RectF r = this.mBodyViewport;
        if (r == null) {
			r = this.mMetaViewport;
		}
        if (r != null) {
            IAudioElement audioElem = AudioElement.newInstance(skipback, params, style, r, cfi);
            String src = xpp.getAttributeValue("", "src");
            String path = DebugReport.newBuilder(media.getBasePath()).append(media.getHref()).toString();
            // Same directory trimming as linkElementFactory. Example: document
            // "OEBPS/text/p1.xhtml" with src "a.png" resolves to "OEBPS/text/a.png".
            int pos = path.lastIndexOf(47);
            if (pos >= 0) {
                path = path.substring(0, pos + 1);
            }
            path = makeCanonicalPartialPath(path, src);
            IMedia img = this.mediaTable.find(path);
            // When the package's media table has no entry, a new png media is made from the raw
            // src, not the resolved path, under the current item's id and properties.
            if (img == null) {
                Logger2.error(new Object[0]);
                img = Media.newInstance(media.getBasePath(), "image/png", media.getId(), src, media.getProperties(), null);
            }
            audioElem.setImageMedia(img);
            spine.getAreaElementList().add(audioElem);
        }
    }

    /**
     * Reads only meta elements with name="viewport" (compared ignoring case). Each one may create
     * or overwrite mMetaViewport. Only width and height keys count, and other keys are ignored.
     */
    private void parseMETA(XmlPullParser xpp) {
        if ("viewport".equalsIgnoreCase(xpp.getAttributeValue("", "name"))) {
            String content = xpp.getAttributeValue("", "content");
            if (!TextUtils.isEmpty(content)) {
                boolean end = false;
                int start = 0;
                while (!end) {
                    boolean send = false;
                    String item;
                    // Items are separated by ',' (44) and each key is split from its value at the
                    // first '=' (61). Empty items, such as one after a trailing comma, are
                    // skipped.
                    int pos = content.indexOf(44, start);
                    if (pos != -1) {
                        item = content.substring(start, pos);
                        start = pos + 1;
                    } else {
                        item = content.substring(start);
                        end = true;
                    }
                    if (!TextUtils.isEmpty(item)) {
                        pos = item.indexOf(61);
                        // An item without '=' gives a null key and is skipped. The key and the
                        // value are trimmed separately.
                        String key = pos >= 0 ? item.substring(0, pos) : null;
                        if (!TextUtils.isEmpty(key)) {
                            key = key.trim();
                            String value = item.substring(pos + 1);
                            if (!TextUtils.isEmpty(value)) {
                                value = value.trim();
                                Logger2.debug(new Object[]{key, value});
                                if (key.equalsIgnoreCase("width")) {
                                    if (this.mMetaViewport == null) {
                                        this.mMetaViewport = new RectF();
                                    }
                                    this.mMetaViewport.left = 0.0f;
                                    // device-width and device-height set the edge to 0, which
                                    // later causes the whole rectangle to be dropped.
                                    if (value.equalsIgnoreCase("device-width")) {
                                        send = true;
                                    }
                                    if (send) {
                                        Logger2.trace();
                                        this.mMetaViewport.right = 0.0f;
                                    } else {
                                        // parseValue keeps only the leading digits, so "600px"
                                        // gives 600 and "auto" gives 0.
                                        this.mMetaViewport.right = (float) parseValue(value);
                                    }
                                } else if (key.equalsIgnoreCase("height")) {
                                    if (this.mMetaViewport == null) {
                                        this.mMetaViewport = new RectF();
                                    }
                                    this.mMetaViewport.top = 0.0f;
                                    if (value.equalsIgnoreCase("device-height")) {
                                        send = true;
                                    }
                                    if (send) {
                                        Logger2.trace();
                                        this.mMetaViewport.bottom = 0.0f;
                                    } else {
                                        this.mMetaViewport.bottom = (float) parseValue(value);
                                    }
                                }
                            }
                        }
                    }
                }
                // Example: "width=600, height=800" keeps (0,0,600,800). "width=600" alone, or
                // "width=device-width, height=800", gives null, because one edge is still 0.
                if (this.mMetaViewport != null && (this.mMetaViewport.right == 0.0f || this.mMetaViewport.bottom == 0.0f)) {
                    this.mMetaViewport = null;
                }
            }
        }
    }

    private void parseSVG(ISpine spine, IMedia media) {
        // Whole-document SVG items store the first image found, or null.
        spine.setImageMedia(processSVG(spine, media));
    }

    /**
     * Returns the leading decimal digits as an int, or 0 when the value does not start with a
     * digit. Example: "-5" gives 0 and " 12" gives 0.
     */
    public static int parseValue(String value) {
        int i = 0;
        Matcher matcher = valPattern.matcher(value);
        if (matcher.find()) {
            String p1 = matcher.group(1);
            String p2 = matcher.group(2);
            if (TextUtils.isEmpty(p1)) {
                Logger2.debug(new Object[]{p2});
            } else {
                Logger2.debug(new Object[]{p1, p2});
                // A digit run too large for an int makes parseInt throw NumberFormatException,
                // which is not caught here.
                i = Integer.parseInt(p1);
            }
        }
        return i;
    }

    /**
     * Adds a video element with placement relative to the page viewport. It reads only the start
     * tag's attributes, so the video's children and its end tag continue through parseXHTML.
     */
    private void parseVideo(IMedia media, XmlPullParser xpp, ISpine spine, String cfiStep) throws IOException {
        String videoPath = xpp.getAttributeValue("", "src");
        String posterPath = xpp.getAttributeValue("", "poster");
        String autoplay = xpp.getAttributeValue("", "autoplay");
        String loop = xpp.getAttributeValue("", "loop");
        String controls = xpp.getAttributeValue("", "controls");
        xpp.getAttributeValue("", "width");
        xpp.getAttributeValue("", "height");
        String style = xpp.getAttributeValue("", "style");
        Logger2.debug(new Object[0]);
        RectF bodyRect = this.mBodyViewport;
        if (bodyRect == null) {
			bodyRect = this.mMetaViewport;
		}
        if (bodyRect != null) {
            RectF pixel;
            RectF relative = new RectF();
            // A rectangle in the inline style wins. Otherwise the tracked local viewport is used,
            // and if neither exists the relative rectangle stays at all zeros.
            RectF local = ParseUtils.getRectFromStyle(style);
            if (local == null) {
				local = this.parseContext.getLocalViewport();
			}
            if (local != null) {
                pixel = local;
                float width1 = bodyRect.right - bodyRect.left;
                float height1 = bodyRect.bottom - bodyRect.top;
                // Each edge is divided by the page size. Example: a page of (0,0,600,800) and
                // local (60,80,360,480) give (0.1,0.1,0.6,0.6).
                relative.left = pixel.left / width1;
                relative.right = pixel.right / width1;
                relative.top = pixel.top / height1;
                relative.bottom = pixel.bottom / height1;
            }
            // controls and autoplay work as flags: presence is enough, and any value, even an
            // empty one, turns them on.
            boolean showControls = controls != null;
            boolean autoStart = autoplay != null;
            // The loop value must be all digits to be used. Example: "3" gives 3, while "" or
            // "infinite" gives 1.
            int loopCount = (TextUtils.isEmpty(loop) || !TextUtils.isDigitsOnly(loop)) ? 1 : Integer.parseInt(loop);
            IMedia posterMedia = null;
            if (!TextUtils.isEmpty(posterPath)) {
                String path = DebugReport.newBuilder(media.getBasePath()).append(media.getHref()).toString();
                int pos = path.lastIndexOf(47);
                if (pos >= 0) {
                    path = path.substring(0, pos + 1);
                }
                path = makeCanonicalPartialPath(path, posterPath);
                posterMedia = this.mediaTable.find(path);
                if (posterMedia == null) {
					// The fallback poster media is created with null properties, unlike the img
					// fallbacks, which copy the item's properties.
					posterMedia = Media.newInstance(media.getBasePath(), "image/png", media.getId(), posterPath, null, null);
				}
            }
            spine.getAreaElementList().add(AudioElement.newInstance(videoPath, relative, showControls, autoStart, loopCount, cfiStep, posterMedia));
        }
    }

    /**
     * Walks the item's markup start to end and sends each start tag to its handler. Handlers for
     * a, data-src div and plain img read their elements' subtrees, so only the remaining end tags
     * reach the END_TAG branch. Parse errors are reported and stop the walk, keeping whatever was
     * already added to the spine.
     */
    private void parseXHTML(ISpine spine, IMedia media) {
        Object[] objArr;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            objArr = new Object[]{spine.getCfiStep(), media.getPackagePath()};
            Logger2.debug(objArr);
            InputStream stream = this.mPackage.getStream(media.getPackagePath()).getStream();

            try {
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new InputStreamReader(IconProvider.wrap(stream)));
                int eventType = xpp.getEventType();
                // The XmlPullParser event codes used here are 1 END_DOCUMENT, 2 START_TAG and 3
                // END_TAG.
                while (eventType != 1) {
                    if (eventType == 2) {
                        objArr = new Object[]{xpp.getName()};
                        Logger2.debug(objArr);
                        String tag = xpp.getName();
                        // startTag runs before dispatch, so CFI steps computed by handlers include
                        // the current element.
                        this.parseContext.startTag(xpp);

                        // An html start or end tag resets parseContext instead of pushing or
                        // popping it, so each document starts with an empty context.
                        if (TAG_HTML.equalsIgnoreCase(tag)) {
                            this.parseContext.clear();
                        } else if (TAG_BODY.equalsIgnoreCase(tag)) {
                            // Overwritten at every body tag. A body without a usable style leaves
                            // null here, so handlers fall back to mMetaViewport.
                            this.mBodyViewport = ParseUtils.getRectFromStyle(xpp.getAttributeValue("", "style"));
                        } else if (TAG_SVG.equalsIgnoreCase(tag)) {
                            // Each top-level svg or plain img calls setImageMedia again, possibly
                            // with null from processSVG.
                            spine.setImageMedia(processSVG(spine, media, xpp));
                        } else if (TAG_IMG.equalsIgnoreCase(tag)) {
                            String skipback = xpp.getAttributeValue("", "data-src");
                            if (skipback != null) {
                                parseAudioImg(media, xpp, spine, skipback);
                            } else {
                                spine.setImageMedia(processIMG(media, xpp));
                            }
                        } else if (TAG_META.equalsIgnoreCase(tag)) {
                            parseMETA(xpp);
                            // Called after every meta tag, not only viewport ones, and it passes
                            // the current value, which may be null or left from an earlier meta.
                            spine.setViewport(this.mMetaViewport);
                        } else if (TAG_DIV.equalsIgnoreCase(tag)) {
                            String skipback = xpp.getAttributeValue("", "data-src");
                            if (skipback != null) {
                                parseAudioDiv(media, xpp, spine, skipback);
                            }
                        } else if (TAG_A.equalsIgnoreCase(tag)) {
                            parseA(media, xpp, spine);
                        } else if (TAG_VIDEO.equalsIgnoreCase(tag)) {
                            parseVideo(media, xpp, spine, CFIUtils.combine(spine.getCfiStep(), this.parseContext.getCfiStep()));
                        }
                    } else if (eventType == 3) {
                        if (xpp.getName().equalsIgnoreCase("html")) {
                            this.parseContext.clear();
                        } else {
                            this.parseContext.endTag(xpp);
                        }
                        objArr = new Object[]{xpp.getName()};
                        Logger2.debug(objArr);
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                LogHolder.reportError();
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException | XmlPullParserException e) {
            LogHolder.reportError();
        }
        Object[] objArr2 = new Object[]{media.getPackagePath()};
        Logger2.debug(objArr2);
    }

    /**
     * Resolves src against the current document's directory and looks it up in the media table. It
     * then reads events up to the first END_TAG at depth 0, which is the img's own end tag,
     * keeping parseContext balanced for any children.
     */
    private IMedia processIMG(IMedia media, XmlPullParser xpp) throws IOException, XmlPullParserException {
        String imageHref = xpp.getAttributeValue("", "src");
        String path = DebugReport.newBuilder(media.getBasePath()).append(media.getHref()).toString();
        int pos = path.lastIndexOf(47);
        if (pos >= 0) {
            path = path.substring(0, pos + 1);
        }
        path = makeCanonicalPartialPath(path, imageHref);
        IMedia img = this.mediaTable.find(path);
        // As in parseAudioImg, a missing entry gives a png media built from the unresolved src.
        if (img == null) {
            Logger2.error(new Object[0]);
            img = Media.newInstance(media.getBasePath(), "image/png", media.getId(), imageHref, media.getProperties(), null);
        }
        int depth = 0;
        int eventType = xpp.next();
        while (!(eventType == 3 && depth == 0)) {
            if (eventType != 2) {
                if (eventType == 3) {
                    this.parseContext.endTag(xpp);
                    depth--;
                }
            } else {
                this.parseContext.startTag(xpp);
                depth++;
            }
            eventType = xpp.next();
        }
        // The loop stops on the img's end tag without handling it, so the tag is closed here.
        this.parseContext.endTag(xpp);
        return img;
    }

    /**
     * Opens the item a second time with a fresh parser and scans for svg start tags. It stops at
     * the first one that produces an image; svg elements without an image only add their link
     * areas to the spine.
     */
    private IMedia processSVG(ISpine spine, IMedia media) {
        IMedia iImg = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            InputStream stream = this.mPackage.getStream(media.getPackagePath()).getStream();
            XmlPullParser parser;
            int eventType;
            try {
                parser = factory.newPullParser();
                parser.setInput(new InputStreamReader(IconProvider.wrap(stream)));
                eventType = parser.getEventType();
                while (eventType != 1) {
                    if (eventType == 2 && TAG_SVG.equalsIgnoreCase(parser.getName())) {
                        iImg = processSVG(spine, media, parser);
                        // берётся первый svg, давший изображение
                        if (iImg != null) {
                            break;
                        }
                    }
                    eventType = parser.next();
                }
            } catch (IOException e) {
                LogHolder.reportError();
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            return iImg;
        } catch (IOException e) {
            LogHolder.reportError();
            return null;
        } catch (XmlPullParserException e) {
            LogHolder.reportError();
            return iImg;
        }
    }

    /**
     * Called with the parser on an svg start tag. It reads through the first END_TAG named exactly
     * "svg", collects link areas and the last image element, and returns that image, or null if
     * there is none. It closes the svg element in parseContext.
     */
    private IMedia processSVG(ISpine spine, IMedia media, XmlPullParser xpp) throws IOException, XmlPullParserException {
        String svgWidth = xpp.getAttributeValue("", "width");
        String svgHeight = xpp.getAttributeValue("", "height");
        String viewBoxValue = xpp.getAttributeValue("", "viewBox");
        // The viewBox is split on spaces only, so a comma-separated viewBox gives one token and
        // falls back to the width and height attributes.
        String[] frameBoxAttr = !TextUtils.isEmpty(viewBoxValue) ? viewBoxValue.split("[ ]+") : null;
        RectF eRect;
        try {
            if (frameBoxAttr == null || frameBoxAttr.length < 4) {
                Logger2.debug(new Object[]{svgWidth, svgHeight});
                // A missing or non-integer width or height (for example "100%" or "600.5") throws
                // NumberFormatException, which leaves eRect null.
                eRect = new RectF(0.0f, 0.0f, (float) Integer.valueOf(svgWidth).intValue(), (float) Integer.valueOf(svgHeight).intValue());
            } else {
                Logger2.debug(new Object[]{svgWidth, svgHeight, frameBoxAttr[0], frameBoxAttr[1], frameBoxAttr[2], frameBoxAttr[3]});
                // The third and fourth viewBox numbers become right and bottom. Example: "0 0 600
                // 800" gives (0,0,600,800).
                eRect = new RectF((float) Integer.valueOf(frameBoxAttr[0]).intValue(), (float) Integer.valueOf(frameBoxAttr[1]).intValue(), (float) Integer.valueOf(frameBoxAttr[2]).intValue(), (float) Integer.valueOf(frameBoxAttr[3]).intValue());
            }
        } catch (NumberFormatException e) {
            LogHolder.reportFormatError();
            eRect = null;
        }
        // Starts from the current event, the svg start tag itself, which matches none of the
        // branches below.
        int eventType = xpp.getEventType();
        String imageHref = null;
        String imagePath = null;
        String linkHref = null;
        String rectX = null;
        String rectY = null;
        String rectWidth = null;
        String rectHeight = null;
        try {
            // The end test is case-sensitive, while the tag checks inside the loop lowercase the
            // name. A nested svg element would end the loop at its own end tag.
            while (!(eventType == 3 && TAG_SVG.equals(xpp.getName()))) {
                String tag = xpp.getName();
                if (eventType == 1) {
                    // неожиданный конец документа
                    break;
                }
                if (eventType == 2) {
                    String lowerTag = tag.toLowerCase();
                    if (TAG_A.equals(lowerTag)) {
                        // Link and rect values are not reset after each link, so a later a element
                        // without its own rect reuses the earlier rect.
                        linkHref = xpp.getAttributeValue("", "xlink:href");
                    } else if (TAG_RECT.equals(lowerTag)) {
                        rectX = xpp.getAttributeValue("", "x");
                        rectY = xpp.getAttributeValue("", "y");
                        rectWidth = xpp.getAttributeValue("", "width");
                        rectHeight = xpp.getAttributeValue("", "height");
                    } else if (TAG_IMAGE.equals(lowerTag)) {
                        // xlink:href is preferred, and a plain href is used when it is missing or
                        // empty.
                        imageHref = xpp.getAttributeValue("", "xlink:href");

                        if (imageHref == null || imageHref.length() == 0) {
                            imageHref = xpp.getAttributeValue("", "href");
                        }

                        Logger2.debug(new Object[] {imageHref});

                        // Each image element overwrites imagePath, so the last image inside the
                        // svg is the one returned.
                        String path = media.getBasePath() + media.getHref();
                        int pos = path.lastIndexOf(47);
                        if (pos >= 0) {
                            imagePath = makeCanonicalPartialPath(path.substring(0, pos + 1), imageHref);
                        } else {
                            imagePath = imageHref;
                        }
                    }
                } else if (eventType == 3) {
                    String lowerTag = tag.toLowerCase();
                    // A link area is emitted at </a> only when the href and all four rect values
                    // are present. Example: rect x=10 y=20 width=100 height=50 gives an area at
                    // (10,20) of size 100 by 50, with eRect as its frame. Non-numeric values are
                    // reported and the link is skipped.
                    if (TAG_A.equals(lowerTag) && !TextUtils.isEmpty(linkHref) && !TextUtils.isEmpty(rectX) && !TextUtils.isEmpty(rectY) && !TextUtils.isEmpty(rectWidth) && !TextUtils.isEmpty(rectHeight)) {
                        try {
                            if (Uri.parse(linkHref).isRelative()) {
                                String path = media.getBasePath() + media.getHref();
                                int pos = path.lastIndexOf(47);
                                if (pos >= 0) {
                                    path = path.substring(0, pos + 1);
                                }
                                spine.getAreaElementList().add(InternalLinkElement.newInstance(makeCanonicalPartialPath(path, linkHref), Float.valueOf(rectX).floatValue(), Float.valueOf(rectY).floatValue(), Float.valueOf(rectWidth).floatValue(), Float.valueOf(rectHeight).floatValue(), eRect));
                            } else {
                                spine.getAreaElementList().add(ExternalLinkElement.newInstance(linkHref, Float.valueOf(rectX).floatValue(), Float.valueOf(rectY).floatValue(), Float.valueOf(rectWidth).floatValue(), Float.valueOf(rectHeight).floatValue(), eRect));
                            }
                        } catch (NumberFormatException e) {
                            LogHolder.reportFormatError();
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // некорректная разметка прерывает разбор элемента svg
        }
        this.parseContext.endTag(xpp);
        // Without an image, any link areas stay on the spine, but the spine receives no picture.
        if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(imageHref)) {
            return null;
        }
        IMedia iImg = this.mediaTable.find(imagePath);
        if (iImg == null) {
            Logger2.error(new Object[0]);
            iImg = Media.newInstance(media.getBasePath(), "image/png", media.getId(), imageHref, media.getProperties(), null);
        }
        // Without a four-part viewBox, the media's rect is left as the media table or
        // Media.newInstance supplied it.
        if (frameBoxAttr == null || frameBoxAttr.length < 4) {
            return iImg;
        }
        // The image rect is overwritten as (0,0,width,height), using viewBox values 2 and 3, the
        // width and height, as right and bottom.
        iImg.getRect().top = 0.0f;
        iImg.getRect().bottom = Float.parseFloat(frameBoxAttr[3]);
        iImg.getRect().left = 0.0f;
        iImg.getRect().right = Float.parseFloat(frameBoxAttr[2]);
        return iImg;
    }

    @Override
    public String makeCanonicalPartialPath(String prefix, String suffix) throws IOException {
        return new File(prefix, suffix).getCanonicalPath().substring(1);
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void parse(ISpine spine) {
        IMedia media = spine.getMedia();
        switch (media.getMediaTypeId()) {
            case 0:
                // Viewports are cleared only before an XHTML walk, so they never leak from one
                // XHTML item into the next. parseContext is reset separately at html tags.
                this.mMetaViewport = null;
                this.mBodyViewport = null;
                parseXHTML(spine, media);
                return;
            case 3:
                parseSVG(spine, media);
                return;
            default:
                return;
        }
    }
}
