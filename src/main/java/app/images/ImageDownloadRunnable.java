package app.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.library.ImageDownloadTask;

import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the task's image and hands the bitmap to its activity on the UI thread, unless the
 * activity was closed meanwhile (forceFinish).
 */
public final class ImageDownloadRunnable implements Runnable {
    public final ImageDownloadTask task;

    public ImageDownloadRunnable(ImageDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final ImageDownloadTask task = this.task;
        task.loading = true;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        task.bitmap = bitmap;
        task.loading = false;
        task.done = true;
        if (task.forceFinish) {
            return;
        }
        final Bitmap result = bitmap;
        task.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!task.forceFinish) {
                    ((DownloadImageCallback) task.activity).onReceiveBitmap(result);
                }
            }
        });
    }
}
