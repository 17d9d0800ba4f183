package com.draratro.drbd.epubreader2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of the files an EPUB package and the viewer hold, by file extension.
 */
public class MimeTypeTable {
    private static final String kDefault = "application/octet-stream";
    /**
     * Filled once in the static block and only read after.
     */
    private static final Map<String, String> sTable = new HashMap<>();

    static {
        sTable.put("xhtml", "application/xhtml+xml");
        sTable.put("xht", "application/xhtml+xml");
        sTable.put("html", "text/html");
        sTable.put("htm", "text/html");
        sTable.put("xml", "application/xml");
        sTable.put("opf", "application/oebps-package+xml");
        sTable.put("ncx", "application/x-dtbncx+xml");
        sTable.put("smil", "application/smil+xml");
        sTable.put("css", "text/css");
        sTable.put("js", "application/javascript");
        sTable.put("json", "application/json");
        sTable.put("txt", "text/plain");
        sTable.put("svg", "image/svg+xml");
        sTable.put("png", "image/png");
        sTable.put("jpg", "image/jpeg");
        sTable.put("jpeg", "image/jpeg");
        sTable.put("gif", "image/gif");
        sTable.put("webp", "image/webp");
        sTable.put("bmp", "image/bmp");
        sTable.put("ttf", "font/ttf");
        sTable.put("otf", "font/otf");
        sTable.put("woff", "font/woff");
        sTable.put("woff2", "font/woff2");
        sTable.put("mp3", "audio/mpeg");
        sTable.put("m4a", "audio/mp4");
        sTable.put("aac", "audio/aac");
        sTable.put("ogg", "audio/ogg");
        sTable.put("wav", "audio/wav");
        sTable.put("mp4", "video/mp4");
        sTable.put("m4v", "video/mp4");
        sTable.put("webm", "video/webm");
    }

    private MimeTypeTable() {
    }

    /**
     * Lower-cased extension of the last path segment, without query or fragment; empty when there
     * is none. Example: "OEBPS/Text/Ch1.XHTML?v=2#p3" gives "xhtml".
     */
    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // A '#' after the '?' sits inside the query and is cut off with it.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String name = path.substring(0, end);
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // A dot before the last slash lies in a directory name: "a.b/c" has no extension. A
        // trailing dot gives an empty one.
        if (dot < 0 || dot < slash) {
            return "";
        }
        // Locale.US keeps the case folding independent of the device locale.
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The MIME type for the extension of path; application/octet-stream for an unknown one.
     */
    public static String getMimeType(String path) {
        String type = sTable.get(extensionOf(path));
        return type != null ? type : kDefault;
    }

    /**
     * True when the link points at an audio file.
     */
    public static boolean isAudioLink(String url) {
        String type = sTable.get(extensionOf(url));
        // Video types such as mp4 and webm do not count as audio; m4a does.
        return type != null && type.startsWith("audio/");
    }
}
