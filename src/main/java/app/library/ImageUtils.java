/*
 * Static helpers that fetch an image over HTTP as raw bytes, sniff whether those bytes are JPEG or
 * PNG, and decode them into a downscaled bitmap. decodeSampled reads the image bounds first, asks
 * calculateInSampleSize for a reduction factor, rounds that factor, then decodes again at that
 * factor.
 */
package app.library;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import app.resources.LogUtil2;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public abstract class ImageUtils
{
    /**
     * Returns the whole response body, or null when the URL is malformed, the connection fails, or
     * a connect or read times out after 5 seconds.
     */
    public static byte[] downloadBytes(String fileUrl)
    {
        byte[] bytesBuffer = null;
        int inByte;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) (new URL(fileUrl)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            try (InputStream in = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in, 1024 * 32))
            {
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                // Reads one byte at a time; the 32 KB buffered stream keeps this from hitting the
                // socket for each byte, and the buffer starting at 1 KB grows as needed.
                while ((inByte = bis.read()) != -1)
                {
                    baf.append((byte) inByte);
                }
                bytesBuffer = baf.toByteArray();
            }
            finally
            {
                // Runs whether or not the read succeeded, so the connection is released on both
                // paths.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            LogAdapter.debug("d1", "DownloadFromUrl: Error: " + e.toString());
        }
        return bytesBuffer;
    }

    public static CompressFormat detectFormat(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        else
        {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outMimeType without allocating pixels. An undecodable
            // array leaves it null, which matches neither check and yields null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            String str = options.outMimeType;
            if ("image/jpeg".equalsIgnoreCase(str) || "image/pjpeg".equalsIgnoreCase(str))
            {
                return CompressFormat.JPEG;
            }
            if ("image/png".equalsIgnoreCase(str))
            {
                return CompressFormat.PNG;
            }
            else
            {
                return null;
            }
        }
    }

    public static Bitmap decodeSampled(byte bytes[], int reqWidth, int reqHeight)
    {
        android.graphics.Bitmap.Config config = android.graphics.Bitmap.Config.RGB_565;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height, so the sample size can be picked before any
        // pixel memory is spent.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

        // Round the sample size to a power of two
        if (sampleSize < 2) {
            sampleSize = 1;
        } else if (sampleSize < 4) {
            sampleSize = 2;
        } else if (sampleSize < 8) {
            sampleSize = 4;
        } else if (sampleSize < 16) {
            sampleSize = 8;
        } else if (sampleSize < 32) {
            sampleSize = 16;
        } else if (sampleSize < 64) {
            sampleSize = 32;
        } else {
            sampleSize = (int) Math.pow(2, Math.floor(Math.log(sampleSize-1))+1);
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight)
    {
        int inSampleSize;
        // Uses the shorter side's ratio: a 2000x1000 (width x height) image with a 500x500 request
        // gives round(1000/500) = 2. A result below 1, such as 0, becomes 1 in decodeSampled.
        if (outHeight <= reqHeight && outWidth <= reqWidth) {
            inSampleSize = 1;
        } else if (outWidth > outHeight) {
            inSampleSize = Math.round((float) outHeight / reqHeight);
        } else {
            inSampleSize = Math.round((float) outWidth / reqWidth);
        }
        LogUtil2.logWithValue(inSampleSize, "d1",
                new StringBuilder("calculateInSampleSize() out ").append(outHeight).append(" x ").append(outWidth).append(" : req ").append(reqHeight).append(" x ").append(reqWidth).append(" : inSampleSize "));
        return inSampleSize;
    }
}
