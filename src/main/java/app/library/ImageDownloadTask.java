/*
 * Holds the state of one image download for an activity that implements DownloadImageCallback.
 * download stores the URL and submits an ImageDownloadRunnable, given this object, to a new
 * single-thread executor.
 */
package app.library;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import app.images.ImageDownloadRunnable;

import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;

import java.util.concurrent.Executors;

public final class ImageDownloadTask {
    public boolean loading;
    public boolean done;
    /** Set when the activity is gone, so the result is no longer handed to it. */
    public volatile boolean forceFinish;
    public String url;
    public Bitmap bitmap;
    public final AppCompatActivity activity;


    public ImageDownloadTask(DownloadImageCallback activity) {
        // The callback must be an AppCompatActivity, or this cast throws ClassCastException.
        this.activity = (AppCompatActivity) activity;
        loading = false;
        done = false;
        bitmap = null;
    }

    public void download(String url) {
        this.url = url;
        Executors.newSingleThreadExecutor().submit(new ImageDownloadRunnable(this));
    }
}
