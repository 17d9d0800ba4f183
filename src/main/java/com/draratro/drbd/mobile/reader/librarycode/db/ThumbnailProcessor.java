/*
 * Downloads cover images over HTTP on a shared pool of ten worker threads and saves them through
 * the thumbnail database singleton. process is the entry point. It ignores a URL that is already
 * in the queued set; otherwise it marks the URL and submits a task. The task downloads only when
 * the database has no thumbnail for the record, then unmarks the URL. A download turns PNG data
 * into a downsampled JPEG, keeps other formats as received, and logs or reports failures instead
 * of throwing; shutdown drains the pool on its own thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.java.util.StreamUtil;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import app.resources.DebugLogger;

import app.library.ImageUtils;

/**
 * Downloads book thumbnails on a thread pool and stores them in the database.
 */
public class ThumbnailProcessor {
    /**
     * Process-wide instance with ten threads, created when the class loads.
     */
    public final static ThumbnailProcessor INSTANCE = new ThumbnailProcessor(10);

    public ThreadPoolExecutor executor = null;
    /**
     * URLs queued or being downloaded, shared between callers of process and the pool threads
     * through a synchronized wrapper.
     */
    public Set queuedUrls = null;

    private ThumbnailProcessor(int numOfThreads) {
        queuedUrls = Collections.synchronizedSet(new HashSet());
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numOfThreads);
        ThumbnailDbOperation.getInstance();
    }

    /*
     * Downloads the thumbnail from the given url and adds it to the database.
     */
    public static void downloadThumbnail(Thumbnail thumbnail, ThumbnailProcessor processor, String url) {
        // Runs the download synchronously on the calling thread; process calls this from a pool
        // worker.
        processor.processThread(url, thumbnail);
    }

    public static ThumbnailProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Performs one blocking GET and reads the whole body into memory on status 200, stores the
     * bytes in the thumbnail and adds it to the database. Any other status is logged and reported
     * to Crashlytics with the URL and the code. Exceptions are logged, not rethrown, and the HTTP
     * client is closed once it exists.
     */
    private void processThread(String url, Thumbnail thumbnail) {
        AndroidHttpClient httpClient = null;
        try {
            long start = SystemClock.uptimeMillis();
            httpClient = AndroidHttpClient.newInstance(this.getClass().getName());
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = httpResponse.getEntity();
                InputStream content = null;
                try {
                    content = entity.getContent();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(content);
                    // Reassigned so the finally block closes the buffered wrapper, and through it
                    // the entity stream, even when reading fails.
                    content = bufferedInputStream;
                    byte[] bytes = StreamUtil.streamToByteArray(bufferedInputStream);
                    bufferedInputStream.close();
                    
                    // Only PNG data is re-encoded; other formats are stored byte for byte.
                    Bitmap.CompressFormat format = ImageUtils.detectFormat(bytes);
                    if (format == Bitmap.CompressFormat.PNG) {
                        // Convert PNG images to JPEG images.
                        
                        // Write the image to a bitmap for manipulation
                        Bitmap.Config config = Bitmap.Config.RGB_565;
                        // Decoded through the sampling helper with 480 and 640 as bounds.
                        Bitmap bitmap = ImageUtils.decodeSampled(bytes, 480, 640);
                        
                        // Now write the image out to a JPEG
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            // JPEG quality 95; the bitmap is recycled once its data is in the
                            // stream, and the stream is closed even if compression throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                            bitmap.recycle();
                            thumbnail.setFrontcover(out.toByteArray());
                        } finally {
                            out.close();
                        }
                    } else {
                        thumbnail.setFrontcover(bytes);
                    }
                    
                    long elapsed = SystemClock.uptimeMillis() - start;
                    LogAdapter.verbose("ThumbnailProcessor", "processThread: downloaded thumbnail: " + thumbnail + ", " +
                                       TimeUtil.formatMilliseconds(elapsed) + " seconds");
                    // A false result is only logged; the URL is still unmarked afterwards, so a
                    // later process call can try again.
                    if (!ThumbnailDbOperation.getInstance().addThumbnail(thumbnail, true)) {
                        LogAdapter.warn("ThumbnailProcessor", "processThread: thumbnail: " + thumbnail + " could not be saved to database");
                    }
                } finally {
                    if (content != null) {
                        content.close();
                    }
                }
            } else {
                LogAdapter.warn("ThumbnailProcessor", "processThread: http response error: url= " + url +
                                ", status code= " + statusCode);
				// The URL and status code are attached as custom keys before the exception is
				// recorded, so the report carries them.
				FirebaseCrashlytics.getInstance().setCustomKey("url", url);
				FirebaseCrashlytics.getInstance().setCustomKey("errorCode", statusCode);
				FirebaseCrashlytics.getInstance().recordException(new Exception("Data retrieve error (book thumbnail)"));
            }
        } catch (Exception e) {
            LogAdapter.error("ThumbnailProcessor", "processThread: thumbnail: " + thumbnail +"; Exception", e);
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
    }

    /**
     * Returns at once while the work runs on a pool thread. A URL already in queuedUrls is ignored
     * until its task removes it.
     */
    public void process(final String url, final Thumbnail thumbnail) {
        if (queuedUrls.contains(url)) {
            // skip already queued url
            DebugLogger.log("process: already queued url: ", url, "ThumbnailProcessor");
            return;
        }
        LogAdapter.verbose("ThumbnailProcessor", "process: executing url: " + url + ", thumbnail: " + thumbnail);
        queuedUrls.add(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ThumbnailDbOperation dbOperation = ThumbnailDbOperation.getInstance();
                // Checked on the worker, so a thumbnail stored after queuing is not fetched again.
                boolean hasThumbnail = dbOperation.hasThumbnail(thumbnail);
                if (!hasThumbnail) {
                    downloadThumbnail(thumbnail, ThumbnailProcessor.this, url);
                }

                // Removing the URL lets a later call queue it again.
                queuedUrls.remove(url);
            }
        });
    }

    /**
     * Returns immediately. A new thread stops the pool from taking new tasks while queued ones
     * still run, then waits in 60-second slices.
     */
    public void shutdown() {
        if (executor != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        executor.shutdown();
                        LogAdapter.verbose("ThumbnailProcessor",
                                           "shutdown: shutting down thread pool: " +
                                                   executor.getQueue().size() + " tasks remaining in queue");
                        
                        int timeouts;
                        // Each failed wait adds one. Waits 1 to 10 only warn; on the eleventh
                        // (timeouts == 10) it calls shutdownNow and returns without logging
                        // completion.
                        for (timeouts = 0;
                                !executor.awaitTermination(60, TimeUnit.SECONDS);
                                ++timeouts) {
                            if (timeouts < 10) {
                                LogAdapter.warn("ThumbnailProcessor",
                                                "shutdown: shutdown timed out " + (timeouts + 1) + " times: " +
                                                       executor.getQueue().size() + " tasks remaining in queue");
                            } else {
                                // We've waited 10 minutes, give up waiting
                                LogAdapter.warn("ThumbnailProcessor",
                                                "shutdown: shutdown timed out " + (timeouts + 1) + " times, giving up waiting: " +
                                                        executor.getQueue().size() + " tasks remaining in queue");
                                executor.shutdownNow();
                                return;
                            }
                        }
                        
                        String timeoutMessage = "";
                        if (timeouts > 0) {
                            // Adding one counts the final successful wait, so two timed-out waits
                            // are reported as 3.
                            timeoutMessage = ", after timing out " + (timeouts + 1) + " times";
                        }
                        LogAdapter.verbose("ThumbnailProcessor", "shutdown: shutdown completed normally" + timeoutMessage);
                    } catch (InterruptedException e) {
                        LogAdapter.error("ThumbnailProcessor", "shutdown: shutdown failed; InterruptedException", e);
                    } catch (Exception e) {
                        LogAdapter.error("ThumbnailProcessor", "shutdown: shutdown failed; Exception", e);
                    }
                }
            }.start();
        } else {
            // Only logged in dev mode.
            if (LogAdapter.devMode) {
                LogAdapter.verbose("ThumbnailProcessor", "shutdown: no thumbnails processed");
            }
        }
    }
}
