package com.draratro.drbd.mobile.reader.librarycode.util;

import android.webkit.MimeTypeMap;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

/**
 * Whether a file handed in by another app is a kind of book this region's reader opens: its
 * extension, or the extension of the type it came with, is among the supported media types.
 */
public final class MimeTypeHelper {

    private MimeTypeHelper() {
    }

    public static boolean isSupported(String mimeType, String path) {
        String[] supported = ClientConfigMgr.supportedMediaTypes();
        // With no configured list, nothing is supported.
        if (supported == null) {
            return false;
        }
        String ext = null;
        if (path != null) {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            // dot > slash keeps a dot in a folder name from counting. "/a.b/file" has no
            // extension, and "/books/x.EPUB" gives "epub". "book." gives "", which blocks the MIME
            // fallback.
            if (dot > slash) {
                ext = path.substring(dot + 1).toLowerCase();
            }
        }
        // The MIME type is used only when the path gives no extension.
        if (ext == null && mimeType != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (ext == null) {
            return false;
        }
        for (String type : supported) {
            // Entries are trimmed, so a list stored as "epub, pdf" matches both.
            if (ext.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }
}
