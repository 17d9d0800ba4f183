package app.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    /**
     * The cover bytes stored with a book: the thumbnail file the service wrote or, for a book with no
     * cover of its own (the service gives ""), the default cover art, so that the book is not sent
     * for its cover again each time the shelf shows it.
     */
    public static byte[] buildFrontCover(String thumbnailPath) {
        byte[] cover;
        try {
            cover = (thumbnailPath == null || thumbnailPath.length() == 0) ? null : readBytes(thumbnailPath);
        } catch (IOException e) {
            cover = null;
        }
        Drawable art = cover == null ? getDefaultBookThumbnail() : null;
        if (art != null) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, art.getIntrinsicWidth()), Math.max(1, art.getIntrinsicHeight()),
                    Bitmap.Config.ARGB_8888);
            art.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            art.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            cover = out.toByteArray();
        }
        return cover;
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
