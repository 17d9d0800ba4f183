package app.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.resources.DrawableIds;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Default cover art of books and groups shelved without a thumbnail, and the thumbnail files the
 * thumbnail service writes and the library reads back.
 */
public final class DefaultThumbnails {

    private DefaultThumbnails() {
    }

    public static Drawable getDefaultBookThumbnail() {
        return load(DrawableIds.cm_generic_coverart);
    }

    public static Drawable getDefaultGroupThumbnail() {
        return load(DrawableIds.cm_tile_generic);
    }

    public static Drawable getDefaultThumbnail() {
        return getDefaultBookThumbnail();
    }

    public static Drawable getDefault() {
        return getDefaultBookThumbnail();
    }

    public static Drawable getDrawable() {
        return getDefaultBookThumbnail();
    }

    private static Drawable load(int id) {
        Context context = ClientConfigMgr.getAppContext();
        return context == null ? null : ContextCompat.getDrawable(context, id);
    }

    /** The cover bytes stored with a book, read from the thumbnail file the service wrote; null without one. */
    public static byte[] buildFrontCover(String thumbnailPath) {
        if (thumbnailPath == null || thumbnailPath.length() == 0) {
            return null;
        }
        try {
            return readBytes(thumbnailPath);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the bitmap as a JPEG file; false when there is no bitmap or it could not be written. */
    public static boolean writeBitmapToFile(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            closeQuietly(out);
        }
    }

    /** The whole file, or null when it does not exist. */
    public static byte[] readBytes(String path) throws IOException {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) file.length());
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
