/*
 * Android service that, when bound, hands out a Binder stub turning a book path into a cached
 * thumbnail file and returning that file's path. The stub first asks ThumbMeta for a bitmap when
 * external storage is mounted, and otherwise falls back to a legacy metadata service that onCreate
 * binds to. The connection callbacks keep that service's interface in legacyServiceIf, which the
 * stub reads on each call, so the fallback only works after the connection has come up. Bitmaps
 * are written under the reader folder's "_thumbnail_cache" directory, which
 * clearThumbnailCacheDirectory empties.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import app.resources.ReaderConstants;

import legacyservice.LegacyServiceIf;
import legacyservice.LegacyServiceProxy;

import app.library.DefaultThumbnails;

public class ThumbnailService
extends Service {
    public static final int NONE = 0;
    static {
        new Random();
    }
    public final Intent legacyServiceIntent = new Intent(ReaderConstants.legacyMetadataService);
    /**
     * Null until the legacy service connects, again after it disconnects, and for good when the
     * legacy package is not installed.
     */
    public LegacyServiceIf legacyServiceIf = null;
    public final ServiceConnection legacyConnection = new ServiceConnection(){

        // Same local-or-proxy choice as IThumbnailService.Stub.asInterface, keyed on the legacy
        // metadata descriptor; a null binder stores null.
        public void onServiceConnected(ComponentName name, IBinder service) {
            LegacyServiceIf serviceIf;
            if (service == null) {
                serviceIf = null;
            } else {
                IInterface iin = service.queryLocalInterface("com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService");
                if (iin != null && iin instanceof LegacyServiceIf) {
                    serviceIf = (LegacyServiceIf) iin;
                } else {
                    LegacyServiceProxy proxy = new LegacyServiceProxy();
                    serviceIf = proxy;
                    proxy.remote = service;
                }
            }
            ThumbnailService.this.legacyServiceIf = serviceIf;
            LogAdapter.debug("ThumbnailService", "connected LegacyMetadataService");
        }

        // Clearing the field makes later extract calls log and skip the legacy fallback.
        public void onServiceDisconnected(ComponentName name) {
            LogAdapter.debug("ThumbnailService", "disconnected LegacyMetadataService");
            ThumbnailService.this.legacyServiceIf = null;
        }
    };

    /**
     * getApplicationIcon serves only as an installed check: NameNotFoundException returns before
     * binding, leaving legacyServiceIf null; setPackage makes the intent explicit, which Android
     * needs to bind a service.
     */
    private void bindLegacyViewerService() {
        LogAdapter.debug("ThumbnailService", "bind LegacyMetadataService");
        try {
            this.getPackageManager().getApplicationIcon(ReaderConstants.legacyViewerPackage);
        }
        catch (PackageManager.NameNotFoundException e) {
            LogAdapter.debug("ThumbnailService", ReaderConstants.legacyViewerPackage + " is not installed.");
            return;
        }
        Intent legacyIntent = new Intent(ReaderConstants.legacyMetadataService);
        legacyIntent.setPackage(ReaderConstants.legacyViewerPackage);
        this.bindService(legacyIntent, this.legacyConnection, 1);
    }

    /**
     * Uses the same path as the stub's getThumbnailDirectoryPath, so it removes the files extract
     * writes; it deletes only entries directly inside and does nothing when the folder is missing.
     */
    public static void clearThumbnailCacheDirectory() {
        String directory = ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()) + "/_thumbnail_cache/";
        File cacheDir = new File(directory);
        if (cacheDir.isDirectory()) {
            if (cacheDir.listFiles() != null) {
                for (File file : cacheDir.listFiles()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same install check as bindLegacyViewerService, then startService on the shared field intent,
     * which setPackage changes in place.
     */
    private void startLegacyViewerService() {
        Intent legacyIntent = this.legacyServiceIntent;
        LogAdapter.debug("ThumbnailService", "start LegacyMetadataService");
        try {
            this.getPackageManager().getApplicationIcon(ReaderConstants.legacyViewerPackage);
        }
        catch (PackageManager.NameNotFoundException e) {
            LogAdapter.debug("ThumbnailService", ReaderConstants.legacyViewerPackage + " is not installed.");
            return;
        }
        legacyIntent.setPackage(ReaderConstants.legacyViewerPackage);
        this.startService(legacyIntent);
    }

    public LegacyServiceIf getLegacyServiceIf() {
        StringBuilder append = new StringBuilder().append("getLegacyServiceIf: legacyServiceIf is ");
        String tmpStr = this.legacyServiceIf != null ? this.legacyServiceIf.toString() : "null";
        LogAdapter.debug("ThumbnailService", append.append(tmpStr).toString());
        return this.legacyServiceIf;
    }

    /**
     * Calls initApp when an instance exists but is not yet initialized, and leaves a null instance
     * alone; each bind returns a new stub.
     */
    public IBinder onBind(Intent intent) {
        ReaderApp readerApp = ReaderApp.instance;
        if (readerApp != null && !readerApp.initialized) {
            readerApp.initApp();
        }
        return new IThumbnailService.Stub(){

            // mkdirs' result is ignored and exists() decides, so a directory that was already
            // there returns true.
            private boolean directoryExists(String directory) {
                if (directory == null) {
                    return false;
                }
                File fileDir = new File(directory);
                fileDir.mkdirs();
                if (!fileDir.exists()) {
                    int n = 0;
                    LogAdapter.warn("ThumbnailService", "Couldn't find/create thumbnail directory");
                    return false;
                }
                return true;
            }

            private String getThumbnailDirectoryPath() {
                return ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext()) + "/_thumbnail_cache/";
            }

            // Returns the canonical cache file path when the write succeeds, "" when no bitmap was
            // found and the write did not succeed, and null for a null book, a missing directory,
            // or an exception before thumbnailFile was set.
            @Override
            public String extractThumbnailAndGetLocation(String book) {
                int n = 0;
                LogAdapter.verbose("ThumbnailService", "Book path: " + book);
                String thumbnailFile = null;
                String thumbnailPath = null;
                try {
                    if (book != null) {
                        String baseFilename = book;
                        thumbnailPath = this.getThumbnailDirectoryPath();
                        String rootLocation = ReaderFileSystem.getReaderFolderPath(ClientConfigMgr.getAppContext());
                        // Stripping the reader root shortens names: for root "R" and book
                        // "R/Books/a.epub", baseFilename becomes "/Books/a.epub".
                        if (!TextUtils.isEmpty(rootLocation) && book.startsWith(rootLocation)) {
                            baseFilename = book.substring(rootLocation.length());
                        }
                        // Flattening separators keeps the file in one directory: "/Books/a.epub"
                        // becomes "_Books_a.epub.readerImageCache".
                        baseFilename = baseFilename.replace('/', '_').replace('\\', '_');
                        String thumbnailFilename = baseFilename + ".readerImageCache";
                        ContentResolver resolver = ThumbnailService.this.getApplicationContext().getContentResolver();
                        Bitmap thumbnail = null;
                        // With storage in any other state, ThumbMeta is skipped and only the
                        // legacy fallback can supply a bitmap.
                        if (Environment.getExternalStorageState().equals("mounted")) {
                            thumbnail = ThumbMeta.thumbnail(resolver, book, "", 600, 800, 160, 100, 420, 560, null, null);
                        }
                        if (thumbnail == null) {
                            Bitmap tmpThumbnail;
                            LogAdapter.debug("ThumbnailService", "try get thumbnail from LegacyViewer: " + book);
                            Bitmap legacyThumb = null;
                            try {
                                LegacyServiceIf legacyServiceIf = ThumbnailService.this.legacyServiceIf;
                                if (legacyServiceIf != null) {
                                    // The proxy type's getThumbnail is called, so the stored
                                    // interface is cast to LegacyServiceProxy.
                                    legacyThumb = ((LegacyServiceProxy)legacyServiceIf).getThumbnail(book);
                                } else {
                                    LogAdapter.debug("ThumbnailService", "couldn't get serviceIf");
                                }
                            }
                            catch (RemoteException e) {
                                // the legacy viewer is optional; fall through without a thumbnail
                            }
                            // The bitmap is fitted to 420 by 560, the same final size passed to
                            // ThumbMeta above, and the legacy bitmap is recycled once scaleToFit
                            // has returned.
                            tmpThumbnail = legacyThumb != null ? ThumbMeta.scaleToFit(legacyThumb, 420, 560) : legacyThumb;
                            if (legacyThumb != null) {
                                legacyThumb.recycle();
                            }
                            thumbnail = tmpThumbnail;
                        }
                        // The empty string records that no bitmap was found; it stays the result
                        // unless the write below reports success.
                        if (thumbnail == null) {
                            LogAdapter.verbose("ThumbnailService", "No thumbnail: " + book);
                            thumbnailFile = "";
                        }
                        if (this.directoryExists(thumbnailPath)) {
                            boolean thumbController;
                            File thumbnailFileObj = new File(thumbnailPath, thumbnailFilename);
                            try {
                                // getCanonicalPath can throw IOException, which is caught here and
                                // counted as a failed write.
                                thumbController = DefaultThumbnails.writeBitmapToFile(thumbnailFileObj.getCanonicalPath(), thumbnail);
                            }
                            catch (IOException e) {
                                LogAdapter.error("a3", "writeBitmapToFile()", e);
                                thumbController = false;
                            }
                            if (thumbController) {
                                thumbnailFile = thumbnailFileObj.getCanonicalPath();
                            }
                        } else {
                            // A directory that cannot be created yields null rather than "".
                            thumbnailFile = null;
                        }
                    }
                }
                catch (Exception e) {
                    // Any other failure is logged and the method returns whatever thumbnailFile
                    // held at that point.
                    LogAdapter.error("ThumbnailService", "extractThumbnailAndGetLocation", e);
                }
                return thumbnailFile;
            }
        };
    }

    public void onCreate() {
        super.onCreate();
        // Binding here, before any bind to this service returns, gives the legacy connection a
        // chance to come up before extract calls need it.
        this.bindLegacyViewerService();
    }

    public void onDestroy() {
        if (this.legacyServiceIf != null) {
            // unbindService runs only while legacyServiceIf is set, that is, while the legacy
            // connection is up.
            this.unbindService(this.legacyConnection);
        }
        super.onDestroy();
    }

}
