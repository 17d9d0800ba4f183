/*
 * Reads a spine item's document and records what it finds. SVG media goes through the SVG handler,
 * and XHTML media is scanned tag by tag with an XmlPullParser. Start tags for svg, img, anchor and
 * div elements with data-src are passed to their handlers, whose results are stored on the spine.
 * A viewport meta tag and the body style are turned into the two viewport rectangles kept as
 * fields. A counter is notified of start and end tags, and its cfiStep is appended to the spine's
 * cfiStep when building the location handed to the audio div handler.
 */
package com.draratro.drbd.epubreader2.opf

import android.graphics.RectF
import com.draratro.drbd.epubreader2.IEpubPackage
import logging.Logger2
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import util.IconProvider
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class MediaUtil2(val pkg: IEpubPackage, val mediaTable: IMediaTable) : IMediaUtil {
    /**
     * Holds the width and height from a viewport meta tag, with its origin at 0,0. It is set to
     * null when either dimension ends up 0, for example when the value is device-width or
     * device-height.
     */
    private var metaViewport: RectF? = null
    /**
     * Holds the rectangle read from the body element's style attribute, or null when the style is
     * absent or names none of left, top, width or height.
     */
    private var bodyViewport: RectF? = null

    // from IMediaUtil:
    override fun parse(spine: ISpine?) {
        // When the spine or its media is null, mediaTypeId is null and neither branch runs. Type
        // ids other than 0 and 3 are also ignored.
        val mediaTypeId = spine?.media?.mediaTypeId
        if (mediaTypeId == 3) {
            // SVG document
            parseSVG(spine!!, spine.media)
        } else if (mediaTypeId == 0) {
            // XHTML document
            metaViewport = null
            // Both viewports are cleared before each XHTML scan so that values from a previously
            // parsed document do not carry over. The SVG branch leaves them untouched.
            bodyViewport = null
            parseXHTML(spine!!, spine.media)
        }
    }

    override fun makeCanonicalPartialPath(basePath: String?, path: String?): String {
        TODO()
    }

    private fun parseA(media: IMedia, parser: XmlPullParser, spine: ISpine, href: String?, style: String?) {
        TODO()
    }

    private fun parseSVG(spine: ISpine, media: IMedia) {
        spine.setImageMedia(processSVG(spine, media))
    }

    private fun parseXHTML(spine: ISpine, media: IMedia) {
        val cnt: IStackingCounter = StackingCounterImpl()
        // The stream is opened lazily, on first access at setInput, and the same instance is
        // closed in the finally block.
        val inputStream by lazy { pkg.getStream(media.packagePath)?.stream }
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        try {
            parser.setInput(InputStreamReader(IconProvider.ensureStream(inputStream)))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Every start tag is counted here. The svg, anchor, img and data-src div
                        // branches call endTag right after their handler. The END_TAG branch below
                        // also calls endTag for each closing tag that the main loop sees.
                        cnt.startTag()
                        // Tag names are lowercased with Locale.US, so matching ignores case and
                        // does not depend on the device locale.
                        when (val tagName = parser.name.lowercase(Locale.US)) {
                            TAG_SVG -> {
                                spine.setImageMedia(processSVG(spine, media, parser))
                                cnt.endTag()
                            }
                            TAG_A -> {
                                parseA(media, parser, spine, parser.getAttributeValue(ATTR_X, ATTR_HREF), parser.getAttributeValue(ATTR_X, ATTR_STYLE))
                                cnt.endTag()
                            }
                            TAG_IMG -> {
                                spine.setImageMedia(processIMG(media, parser))
                                cnt.endTag()
                            }
                            TAG_HTML -> {
                                // An opening html tag resets the counter, so counting starts fresh
                                // at the document root.
                                cnt.clear()
                            }
                            TAG_BODY -> {
                                bodyViewport = ParseUtils.getRectFromStyle(parser.getAttributeValue(ATTR_X, ATTR_STYLE))
                            }
                            TAG_META -> {
                                val nameAttrVal = parser.getAttributeValue(ATTR_X, ATTR_NAME)
                                // The meta name is compared without regard to case. Pair names
                                // inside content are compared case-sensitively below.
                                if (nameAttrVal != null && nameAttrVal.equals(ATTR_VIEWPORT, ignoreCase = true)) {
                                    val contentAttrVal = parser.getAttributeValue(ATTR_X, ATTR_CONTENT)
                                    if (contentAttrVal != null) {
                                        // The content attribute is split on commas by hand. For
                                        // "width=600, height=800", the first pass takes
                                        // "width=600" and steps past the comma. The second pass
                                        // takes " height=800" to the end and sets eof, and
                                        // trimming removes the leading space.
                                        var htmlValIndex = 0
                                        var eof = false
                                        while (eof == false) {
                                            val oldHtmlValIndex = htmlValIndex
                                            htmlValIndex = contentAttrVal.indexOf(',', htmlValIndex)
                                            val nvPair: String?
                                            if (htmlValIndex != -1) {
                                                nvPair = contentAttrVal.substring(oldHtmlValIndex, htmlValIndex)
                                                htmlValIndex++
                                            } else {
                                                nvPair = contentAttrVal.substring(oldHtmlValIndex)
                                                eof = true
                                            }
                                            // A pair without '=' is skipped. The split uses the
                                            // first '=', so anything after it, including a further
                                            // '=', becomes the value.
                                            if (nvPair.contains('=')) {
                                                val nameValueSplitIndex = nvPair.indexOf('=', 0)
                                                val name = nvPair.substring(0, nameValueSplitIndex)
                                                val trimmedName = name.trim()
                                                val valueTrimmed = nvPair.substring(nameValueSplitIndex + 1).trim()
                                                Logger2.b()
                                                if (metaViewport == null) {
                                                    // The rectangle is created on the first pair that
                                                    // contains '=', even when that pair names neither
                                                    // width nor height.
                                                    metaViewport = RectF()
                                                }
                                                if (trimmedName == ATTR_WIDTH) {
                                                    metaViewport?.left = 0.0f
                                                    // For "width=600" the rect gets left 0 and right
                                                    // 600. A device-width value sets right to 0, which
                                                    // discards the whole rect below.
                                                    metaViewport?.right = if (valueTrimmed.contains(ATTR_DEVICE_WIDTH)) {
                                                        0.0F
                                                    } else {
                                                        ParseUtils.parseValue(valueTrimmed).toFloat()
                                                    }
                                                } else if (trimmedName == ATTR_HEIGHT) {
                                                    metaViewport?.top = 0.0f
                                                    metaViewport?.bottom = if (valueTrimmed.contains(ATTR_DEVICE_HEIGHT)) {
                                                        0.0F
                                                    } else {
                                                        ParseUtils.parseValue(valueTrimmed).toFloat()
                                                    }
                                                }
                                            }
                                        }
                                        // A width or height that is missing, device-relative, or
                                        // not numeric leaves right or bottom at 0, and the rect is
                                        // dropped. For example, "width=device-width, height=800"
                                        // ends as null. When metaViewport is already null, both
                                        // comparisons are false.
                                        if (metaViewport?.right == 0.0f || metaViewport?.bottom == 0.0f) {
                                            metaViewport = null
                                        }
                                    }
                                }
                            }
                            TAG_DIV -> {
                                // Only divs that carry data-src are handed to the audio handler.
                                // Their location string is spine.cfiStep followed by the counter's
                                // cfiStep, and other divs only pass through the counter.
                                val source = parser.getAttributeValue(ATTR_X, ATTR_DATA_SRC)
                                if (source != null) {
                                    val params = parser.getAttributeValue(ATTR_X, ATTR_DATA_PARAMS)
                                    val style = parser.getAttributeValue(ATTR_X, ATTR_STYLE)
                                    processAudioDiv(media, parser, spine, source, params, style, spine.cfiStep + cnt.cfiStep)
                                    cnt.endTag()
                                }
                            }
                            else -> {
                                Logger2.b()
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // The raw closing tag name is not lowercased here, and any name containing
                        // "html" resets the counter instead of calling endTag.
                        if (parser.name.contains(TAG_HTML)) {
                            cnt.clear()
                        } else {
                            cnt.endTag()
                        }
                    }
                }
                // Text, comments and other event types are skipped and only advance the parser.
                eventType = parser.next()
            }
        } catch (ex: XmlPullParserException) {
            // Parse and IO errors are logged and not rethrown. Any image media already set on the
            // spine and any viewport values found so far are kept.
            Logger2.d()
        } catch (ex: IOException) {
            Logger2.d()
        } finally {
            inputStream?.close()
        }
    }

    private fun processSVG(spine: ISpine, media: IMedia): IMedia {
        TODO()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun processSVG(spine: ISpine, media: IMedia, parser: XmlPullParser): IMedia {
        TODO()
    }

    private fun processIMG(media: IMedia, parser: XmlPullParser): IMedia {
        TODO()
    }

    private fun processAudioDiv(
        media: IMedia,
        parser: XmlPullParser,
        spine: ISpine,
        source: String?,
        params: String?,
        style: String?,
        cfi: String
    ) {
        TODO()
    }

    companion object {
        private const val TAG_SVG = "svg"
        private const val TAG_A = ""
        private const val TAG_IMAGE = "image"
        private const val TAG_IMG = "img"
        private const val TAG_RECT = "rect"
        private const val TAG_HTML = "html"
        private const val TAG_BODY = "body"
        private const val TAG_META = "meta"
        private const val TAG_DIV = "div"
        private const val TAG_VIDEO = "video"
        private const val ATTR_VIEWBOX = "viewBox"
        private const val ATTR_X = ""
        private const val ATTR_Y = ""
        private const val ATTR_WIDTH = "width"
        private const val ATTR_HEIGHT = "height"
        private const val ATTR_HREF = "href"
        private const val ATTR_XLINK_HREF = "xlink:href"
        private const val ATTR_STYLE = "style"
        private const val ATTR_VIEWPORT = "viewport"
        private const val ATTR_NAME = "name"
        private const val ATTR_CONTENT = "content"
        private const val ATTR_DATA_SRC = "data-src"
        private const val ATTR_DATA_PARAMS = "data-params"
        private const val ATTR_SRC = "src"
        private const val ATTR_DEVICE_WIDTH = "device-width"
        private const val ATTR_DEVICE_HEIGHT = "device-height"
        private const val ATTR_POSTER = "poster"
        private const val ATTR_CONTROLS = "controls"

        @JvmStatic
        fun newInstance(pkg: IEpubPackage, mediaTable: IMediaTable): MediaUtil2 {
            return MediaUtil2(pkg, mediaTable)
        }
    }
}
