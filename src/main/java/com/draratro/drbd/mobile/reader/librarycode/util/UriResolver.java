package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.draratro.drbd.java.io.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a content URI another app hands in into a file: a document of the device's own storage
 * resolves to its path; any other content is copied into the app's import folder.
 */
public final class UriResolver {

    public final Context context;
    public Uri source;

    public UriResolver(Context context) {
        this.context = context;
    }

    public void setSource(Uri source) {
        this.source = source;
    }

    /** The file the source stands for (a plain path, no scheme), or null when it has none. */
    public Uri getResolvedUri() {
        Uri uri = source;
        if (uri == null) {
            return null;
        }
        // Only external-storage provider documents are mapped to paths; both checks must hold.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            int colon = docId.indexOf(':');
            // A docId of "primary:Books/a.pdf" gives <primary root>/Books/a.pdf; a docId for any
            // other volume gives null.
            if (colon > 0 && "primary".equalsIgnoreCase(docId.substring(0, colon))) {
                return Uri.parse(new File(Environment.getExternalStorageDirectory(), docId.substring(colon + 1)).getAbsolutePath());
            }
            return null;
        }
        // The "_data" column holds a file path; it is used only when that file can be read
        // directly.
        String data = queryString(uri, "_data");
        if (data != null && new File(data).canRead()) {
            return Uri.parse(data);
        }
        return null;
    }

    /** Copies the content into the import folder and gives the copy's path; null when it cannot be read. */
    public String resolveToPath(Uri uri, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        String name = queryString(uri, OpenableColumns.DISPLAY_NAME);
        if (name != null) {
            // getName keeps only the last path segment, so the copy is written inside the import
            // folder.
            name = new File(name).getName();
        }
        // Empty, "." or ".." names fall back to the URI's last segment, or to "import".
        if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            name = uri.getLastPathSegment() == null ? "import" : new File(uri.getLastPathSegment()).getName();
        }
        // An extension is added only when the name has no dot at all, e.g. "report" with
        // "application/pdf" becomes "report.pdf".
        if (name.lastIndexOf('.') < 0 && mimeType != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null) {
                name = name + "." + ext;
            }
        }
        // Files in the cache folder may be deleted by the system when space runs low.
        File dir = new File(context.getCacheDir(), "import");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // A second import with the same name overwrites the earlier copy.
        File target = new File(dir, name);
        try {
            InputStream in = resolver.openInputStream(uri);
            // openInputStream can return null when the provider gives nothing.
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    FileSystem.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            // A partly written copy is removed before giving null.
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }

    private String queryString(Uri uri, String column) {
        Cursor cursor = null;
        try {
            // A query that throws is treated like a missing column.
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // Only the first row is read.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
