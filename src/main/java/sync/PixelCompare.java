package sync;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

/**
 * Compares captured page frames: the reference frame's pixels are kept in lastPixels (with its
 * row length in lastRowBytes), guarded by lock, and later frames are compared with them.
 */
public final class PixelCompare {
    public static final Object lock = new Object();
    public static int lastRowBytes;
    public static ByteBuffer lastPixels;

    private PixelCompare() {
    }

    /**
     * Whether the bitmap differs from the reference frame: true when some channel of some pixel
     * differs by more than threshold, or when there is no reference frame of the same size.
     */
    public static boolean compare(int threshold, Bitmap bitmap) {
        synchronized (lock) {
            // A missing reference, a null bitmap, or a different row length or height counts as a
            // difference.
            if (lastPixels == null || bitmap == null || bitmap.getRowBytes() != lastRowBytes
                    || lastPixels.capacity() != bitmap.getRowBytes() * bitmap.getHeight()) {
                return true;
            }
            // A full frame is allocated on each call; copyPixelsToBuffer writes from position 0.
            ByteBuffer current = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(current);
            for (int i = 0; i < current.capacity(); i++) {
                // Byte by byte, so each channel, alpha included, is checked on its own; & 0xFF
                // gives 0 to 255. Example: threshold 3 makes 200 and 204 differ.
                int a = current.get(i) & 0xFF;
                int b = lastPixels.get(i) & 0xFF;
                if (Math.abs(a - b) > threshold) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Whether every pixel of the bitmap has the given colour, leaving out excludeLines rows at the
     * top and at the bottom.
     */
    public static boolean isUniform(Bitmap bitmap, int color, int excludeLines) {
        // Colour and alpha are checked apart, so a half-transparent white pixel does not match
        // opaque white.
        int rgb = color & 0x00FFFFFF;
        int width = bitmap.getWidth();
        int[] row = new int[width];
        // Example: excludeLines 2 on a 10-row bitmap checks rows 2 to 7; if excludeLines is at
        // least half the height, no row is checked and the result is true.
        for (int y = excludeLines; y < bitmap.getHeight() - excludeLines; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if ((pixel & 0x00FFFFFF) != rgb || Color.alpha(pixel) != Color.alpha(color)) {
                    return false;
                }
            }
        }
        return true;
    }
}
