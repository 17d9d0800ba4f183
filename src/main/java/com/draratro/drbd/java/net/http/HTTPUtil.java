package com.draratro.drbd.java.net.http;

/**
 * Helpers for reading file names out of HTTP responses.
 */
public class HTTPUtil {

    /**
     * Returns the filename parameter of a Content-Disposition header, without quotes, or null.
     */
    public static String parseFilenameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        for (String part : contentDisposition.split(";")) {
            String param = part.trim();
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("filename")) {
                String value = param.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the last path segment of a URL, without query or fragment, or null when there is no URL.
     */
    public static String parseFilenameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
