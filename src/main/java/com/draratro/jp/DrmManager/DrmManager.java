/*
 * Wraps a native DRM core library. The constructor loads the core library from an install folder
 * or from inside the APK, then creates a native instance handle that every instance method passes
 * to a static native call. Store replies arrive as XML and are parsed with XmlPullParser for the
 * store ID, action-token URLs and content URLs. These feed the authorize, deauthorize, download
 * and license-append operations. When the sync flag is true, download work is queued in mTaskList
 * and drained on a TaskRunner by DownloaderTask, while authorize and deauthorize each run as one
 * task. The native handle is released by shutdown or finalization, after which it reads zero.
 */
package com.draratro.jp.DrmManager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrmManager {
    private static final String BOOKPASS = "BOOKPASS";
    public static final int CMD_CANCEL = 2;
    public static final int CMD_CONTINUE = 0;
    private static final int DEVICETYPE_PHONE = 0;
    private static final int DEVICETYPE_TABLET = 1;
    private static final int DEVICE_TYPE_OTHER = 2;
    private static final String LIB_DRMMANAGERCORE_SO_NAME = "libDrmManagerCore.so";
    public static final int OP_APPEND_LICENSE = 3;
    public static final int OP_AUTHORIZE = 0;
    public static final int OP_DEAUTHORIZE = 1;
    public static final int OP_DOWNLOAD = 2;
    public static final int OP_GC_LICENSE = 5;
    public static final int OP_UPDATE_LICENSE = 4;
    private static final String READER_STORE = "READER_STORE";
    public static final int STATUS_END = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_START = 0;
    private static final String logTag = "DrmManager";
    /**
     * Handle returned by nativeInitialize; zero means there is no native instance, either because
     * library loading failed or because destruction released it.
     */
    private long mNativeInstance = 0L;
    /**
     * Filled by doDownload and doAppendLicense in queued mode; the same queue object is handed to
     * DownloaderTask, so the worker consumes exactly what download queued.
     */
    private Queue<DownloadTaskElement> mTaskList = new ArrayDeque<>();
    /**
     * Runs authorize, deauthorize and download work through executeAsync; left null if the
     * constructor could not load the core library.
     */
    private TaskRunner mTaskRunner;

    /**
     * One queued operation. mTaskType 0 is a download using the URL fields, 1 is a license append
     * using mContentPath, and DownloaderTask skips any other value with result 0.
     */
    public class DownloadTaskElement {
        public static final int APPEND_LICENSE_TASK = 1;
        public static final int DOWNLOAD_TASK = 0;
        public static final int UNKNOWN_TASK = -1;
        public DrmListener mListener;
        public int mTaskType;
        public DrmManager mManager;
        public String mContentPath;
        public String mContentUrl;
        public String mServiceId;
        public String mActionTokenUrl;
        public long mLimitSize;
        public String mUserData;
        public String mFileName;

        public DownloadTaskElement(int taskType, DrmManager manager, String contentPath, String contentUrl, String serviceId, String actionTokenUrl, long limitSize, String userData, String fileName, DrmListener listener) {
            this.mTaskType = taskType;
            this.mManager = manager;
            this.mContentPath = contentPath;
            this.mContentUrl = contentUrl;
            this.mServiceId = serviceId;
            this.mActionTokenUrl = actionTokenUrl;
            this.mLimitSize = limitSize;
            this.mUserData = userData;
            this.mFileName = fileName;
            this.mListener = listener;
        }
    }

    /**
     * Drains the shared queue in order and returns 0 when every task succeeds, or the first
     * nonzero native result otherwise.
     */
    public class DownloaderTask implements Callable<Integer> {
        DrmListener mListener;
        private Queue<DownloadTaskElement> mTaskList;

        public DownloaderTask(Queue<DownloadTaskElement> taskList) {
            this.mListener = null;
            this.mTaskList = taskList;
        }

        @Override
        public Integer call() {
            int result;
            int ret = 0;
            if (this.mTaskList != null) {
                while (true) {
                    // poll returns null once the queue is empty, which ends the batch.
                    DownloadTaskElement task = this.mTaskList.poll();
                    if (task == null) {
                        break;
                    }
                    // Type 0 downloads and type 1 appends, matching the APPEND_LICENSE_TASK and
                    // DOWNLOAD_TASK constants.
                    int taskType = task.mTaskType;
                    if (taskType == 0) {
                        result = DrmManager.nativeDownload(DrmManager.getNativeInstance(DrmManager.this), task.mContentUrl, task.mServiceId, task.mActionTokenUrl, task.mLimitSize, task.mUserData, task.mFileName, task.mListener);
                    } else if (taskType == 1) {
                        // An empty path is resolved when the task runs, so it reads the native
                        // last content path after any earlier download in the queue has finished.
                        if (task.mContentPath == null || task.mContentPath.isEmpty()) {
                            task.mContentPath = task.mManager.getLastContentPath();
                        }
                        result = DrmManager.nativeAppendLicense(DrmManager.getNativeInstance(DrmManager.this), task.mServiceId, task.mActionTokenUrl, task.mContentPath, task.mListener);
                    } else {
                        result = 0;
                    }
                    // The first nonzero result stops the batch: the remaining tasks are dropped
                    // and that result is returned. For example, with three queued downloads where
                    // the second returns 5, the third never runs and call returns 5.
                    if (result != 0) {
                        this.mTaskList.clear();
                        return Integer.valueOf(result);
                    }
                }
            }
            return Integer.valueOf(ret);
        }
    }

    /**
     * Holds a store ID plus parallel action-token and content URL lists. Index i in one list pairs
     * with index i in the other, because putLicenseAction adds to both.
     */
    public class licenseAction {
        private Vector<String> mActionTokenUrl;
        private Vector<String> mContentUrl;
        private String mServiceId;

        private licenseAction() {
            this.mServiceId = null;
            this.mActionTokenUrl = new Vector<>();
            this.mContentUrl = new Vector<>();
        }

        public void putLicenseAction(String actionTokenUrl, String contentUrl) {
            this.mActionTokenUrl.add(actionTokenUrl);
            this.mContentUrl.add(contentUrl);
        }

        public int getActionCount() {
            return this.mActionTokenUrl.size();
        }

        public void setServiceId(String serviceId) {
            this.mServiceId = serviceId;
        }

        /**
         * An out-of-range index prints the stack trace and returns null instead of throwing;
         * getContentUrl does the same.
         */
        public String getActionTokenUrl(int index) {
            try {
                return this.mActionTokenUrl.get(index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getContentUrl(int index) {
            try {
                return this.mContentUrl.get(index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getServiceId() {
            return this.mServiceId;
        }
    }

    /**
     * Static native entry points; each instance-bound call takes the mNativeInstance handle first.
     * DownloaderTask treats a nonzero int result as a failure that ends its batch.
     */
    public static native int nativeAppendLicense(long instance, String serviceId, String actionTokenUrl, String contentPath, DrmListener listener);

    public static native int nativeAuthorizeDevice(long instance, String serviceId, String actionTokenUrl, String contentUrl, DrmListener listener);

    public static native int nativeDeAuthorizeDevice(long instance, String serviceId, String actionTokenUrl, DrmListener listener);

    public static native int nativeDownload(long instance, String contentUrl, String serviceId, String actionTokenUrl, long limitSize, String userData, String fileName, DrmListener listener);

    public static native int nativeFinish(long instance);

    public static native int nativeGarbageCollectLicense(long instance, String contentPath, DrmListener listener);

    public static native String nativeGetDeviceID(long instance);

    public static native String nativeGetLastContentPath(long instance);

    public static native int nativeGetLastCoreErrorNo();

    public static native int nativeGetLastDrmErrorNo();

    public static native String nativeGetLastError();

    public static native String nativeGetLastErrorMessage();

    public static native LicenseInfo[] nativeGetLicenseInfo(long instance, String path, boolean getAll);

    public static native String[] nativeGetServiceID(long instance, String path);

    public static native long nativeInitialize(DrmConfig config);

    public static native boolean nativeIsActivated(long instance, String path);

    public static native boolean nativeLoadLibrary(String path);

    public static native int nativeSetConfig(long instance, DrmConfig config);

    public static native void nativeSetDeviceID(long instance, String deviceId);

    public static native boolean nativeUnloadLibrary();

    public static native int nativeUpdateLicense(long instance, String serviceId, String actionTokenUrl, String contentPath, DrmListener listener);

    static {
        // Loads the JNI bridge at class load so the native methods resolve; the core library is
        // loaded separately by the constructor through nativeLoadLibrary.
        System.loadLibrary("DrmManager");
    }

    /**
     * DeviceInfo is initialized first because loadLibraryFromApk asks it for the ABI. If neither
     * load path succeeds, the constructor returns early, leaving mNativeInstance at 0 and
     * mTaskRunner null, which isInitialized reports as false.
     */
    public DrmManager(Context context, DrmConfig config) {
        DeviceInfo.initialize(context);
        if (!loadLibraryNormal(config) && !loadLibraryFromApk(config)) {
            return;
        }
        this.mNativeInstance = nativeInitialize(config);
        this.mTaskRunner = new TaskRunner();
    }

    /**
     * Creates a native instance from a null config, without loading the core library or creating a
     * TaskRunner.
     */
    private DrmManager() {
        this.mNativeInstance = nativeInitialize(null);
    }

    /**
     * Static accessors let the inner task class and the anonymous callback read the outer
     * instance's state.
     */
    public static long getNativeInstance(DrmManager drmManager) {
        return drmManager.mNativeInstance;
    }

    public static Queue getTaskList(DrmManager drmManager) {
        return drmManager.mTaskList;
    }

    /**
     * Zeroing the handle after nativeFinish means repeated calls, such as shutdown followed by
     * finalize, release the native instance only once.
     */
    private void destruction() {
        long instance = this.mNativeInstance;
        if (instance != 0) {
            nativeFinish(instance);
            this.mNativeInstance = 0;
        }
    }

    /**
     * Uses mLibraryPath, or mStrHome plus /lib when that is null, checks that libDrmManagerCore.so
     * exists there, and hands the directory rather than the file to nativeLoadLibrary. For
     * example, home /data/x gives directory /data/x/lib and checks
     * /data/x/lib/libDrmManagerCore.so.
     */
    private boolean loadLibraryNormal(DrmConfig config) {
        boolean result;
        String libPath;
        String configPath = config.mLibraryPath;
        if (configPath == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(config.mStrHome);
            sb.append("/lib");
            libPath = sb.toString();
        } else {
            libPath = configPath;
        }
        String mSoPath = libPath + "/libDrmManagerCore.so";
        if (new File(mSoPath).exists()) {
            result = nativeLoadLibrary(libPath);
        } else {
            Log.d(logTag, "couldn't found library in the install folder: " + mSoPath);
            result = false;
        }
        return result;
    }

    /**
     * Fallback for a library that was not extracted: it looks for lib/<abi>/libDrmManagerCore.so
     * inside the APK and loads from a path of the form apk!/lib/<abi>. It returns false when no
     * APK path is configured or the entry is not usable.
     */
    private boolean loadLibraryFromApk(DrmConfig config) {
        String libPath = null;
        String apkPath = config.mApkPath;
        if (apkPath == null) {
            return false;
        }
        try {
            String etAbi = DeviceInfo.getAbi();
            ZipFile zfile = new ZipFile(apkPath);
            StringBuilder soPathBuilder = new StringBuilder();
            soPathBuilder.append("lib/");
            soPathBuilder.append(etAbi);
            String abi = soPathBuilder.toString();
            StringBuilder soFileBuilder = new StringBuilder();
            soFileBuilder.append(abi);
            soFileBuilder.append("/");
            soFileBuilder.append(LIB_DRMMANAGERCORE_SO_NAME);
            ZipEntry entry = zfile.getEntry(soFileBuilder.toString());
            // Only an entry stored without compression (method 0, ZipEntry.STORED) is accepted; a
            // missing or compressed entry leaves libPath null, so loading fails.
            if (!(entry == null || entry.getMethod() != 0)) {
                // For APK /a/b.apk and ABI X this yields /a/b.apk!/lib/X.
                libPath = apkPath + "!/" + abi;
            }
            zfile.close();
        } catch (IOException e) {
            Log.d(logTag, "Caught an exception while reading zip: " + apkPath);
        }
        if (libPath != null) {
            return nativeLoadLibrary(libPath);
        }
        Log.d(logTag, "Could not found inner library: " + libPath);
        return false;
    }

    /**
     * Releases the native instance when the object is collected; destruction sits in finally so it
     * still runs if the superclass finalizer throws.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            destruction();
        }
    }

    /**
     * Acts only when a file exists yet reports length zero. It then reads the file in 4096-byte
     * chunks to count its bytes and publishes the count through NativeUtil.SetEnv under
     * FILESIZE_HINT:<path>.
     */
    public static void preOpenFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            long size = f.length();
            if (size == 0) {
                try {
                    FileInputStream fs = new FileInputStream(path);
                    byte[] b = new byte[4096];
                    while (true) {
                        int readBytes = fs.read(b);
                        if (readBytes > 0) {
                            size += (long) readBytes;
                        }
                        // A short read ends the count: reads of 4096 then 904 give a size of 5000,
                        // and a first read of -1 leaves 0. Read errors are swallowed, and the hint
                        // is still set with the bytes counted so far.
                        if (readBytes != b.length) {
                            break;
                        }
                    }
                    fs.close();
                } catch (Exception e) {
                }
                NativeUtil.SetEnv("FILESIZE_HINT:" + path, Long.toString(size));
            }
        }
    }

    /**
     * Parses the store reply twice, first for store ID and result code, then for each Product's
     * URLs. It turns each product into a download or a license append, run at once or queued
     * depending on sync.
     */
    public int download(String xml, String filePath, long limitSize, String userData, String fileName, DrmListener listener, boolean sync) {
        String contentPath = filePath;
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream stream = new ByteArrayInputStream(xml.getBytes());
            parser.setInput(stream, "utf-8");
            String serviceId = null;
            String resultCode = null;
            // The first pass keeps the last StoreID and ResultCode text; XmlPullParser token 1 is
            // END_DOCUMENT and 2 is START_TAG.
            while (true) {
                int next = parser.next();
                if (next == 1) {
                    break;
                } else if (next != 2) {
                    continue;
                } else if (parser.getName().equals("StoreID")) {
                    serviceId = parser.nextText();
                } else if (parser.getName().equals("ResultCode")) {
                    resultCode = parser.nextText();
                }
            }
            stream.close();
            // A ResultCode other than "0" aborts with 101 before anything is queued; a missing
            // ResultCode is accepted.
            if (resultCode != null && !resultCode.equals("0")) {
                return 101;
            }
            String str;
            // Store ID "0021" selects the BOOKPASS flow; any other or missing ID selects
            // READER_STORE.
            if (serviceId == null || !serviceId.equals("0021")) {
                str = READER_STORE;
            } else {
                str = BOOKPASS;
            }
            // Whether the target file exists is checked once, before any product is handled.
            boolean fileExists = filePath != null && new File(filePath).exists();
            int k = 0;
            XmlPullParser parser2 = Xml.newPullParser();
            parser2.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");
            while (true) {
                int token = parser2.next();
                if (token == 1) {
                    break;
                } else if (token != 2 || !parser2.getName().equals("Product")) {
                    continue;
                }
                String contentUrl = null;
                String actionTokenUrl = null;
                while (true) {
                    int token2 = parser2.next();
                    // Token 3 is END_TAG. Each Product's ATURL and CURL are collected until its
                    // closing tag, and a repeated tag overwrites the earlier value.
                    if (token2 == 3 && parser2.getName().equals("Product")) {
                        break;
                    }
                    if (token2 == 2) {
                        if (parser2.getName().equals("ATURL")) {
                            actionTokenUrl = parser2.nextText();
                        } else if (parser2.getName().equals("CURL")) {
                            contentUrl = parser2.nextText();
                        }
                    }
                }
                // a product lacking either URL is skipped and does not advance the index
                if (actionTokenUrl == null || contentUrl == null) {
                    continue;
                }
                // In READER_STORE each product is downloaded, and from the second product on,
                // userData gets the index as a suffix: userData "u" becomes "u", "u_1" and "u_2"
                // for three products.
                if (str.equals(READER_STORE)) {
                    doDownload(contentUrl, serviceId, actionTokenUrl, limitSize, k == 0 ? userData : userData + "_" + k, fileName, listener, sync);
                } else if (str.equals(BOOKPASS)) {
                    // In BOOKPASS, every product's license is appended to an existing file.
                    // Without one, the first product is downloaded and later ones append to
                    // filePath, or to the native last content path when filePath is null.
                    if (fileExists) {
                        doAppendLicense(contentPath, serviceId, actionTokenUrl, listener, sync);
                    } else if (k == 0) {
                        doDownload(contentUrl, serviceId, actionTokenUrl, limitSize, userData, fileName, listener, sync);
                    } else {
                        if (contentPath == null) {
                            // In queued mode this is read before the download has run; if it is
                            // null or empty, DownloaderTask looks it up again when the append
                            // executes.
                            contentPath = getLastContentPath();
                        }
                        doAppendLicense(contentPath, serviceId, actionTokenUrl, listener, sync);
                    }
                } else {
                    doDownload(contentUrl, serviceId, actionTokenUrl, limitSize, k == 0 ? userData : userData + "_" + k, fileName, listener, sync);
                }
                k++;
            }
        } catch (Exception e) {
            // Parse errors are only printed; whatever was queued before the error still runs
            // below.
            e.printStackTrace();
        }
        // A batch starts only if something was queued, that is, with sync true. Only the first
        // element's listener receives onPreExecute before the run and onPostExecute with the batch
        // result.
        if (!this.mTaskList.isEmpty()) {
            DownloadTaskElement element = this.mTaskList.peek();
            if (element != null) {
                final DrmListener dllistener = element.mListener;
                dllistener.onPreExecute();
                this.mTaskRunner.executeAsync(new DownloaderTask(this.mTaskList), new TaskRunner.Callback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (DrmManager.getTaskList(DrmManager.this) != null) {
                            dllistener.onPostExecute(result);
                        }
                    }
                });
            }
        }
        // Returns 0 whether or not products were found or queued; with sync false, each native
        // result is discarded.
        return 0;
    }

    /**
     * Reads StoreID and ATURL from inside ReplyRegistration or ReplyDelete, and, when isReg is
     * true, also an ATURL inside ReplyKeydist as the content URL, appending each to the caller's
     * builders. contentUrl is touched only when isReg is true, so deAuthorize can pass null.
     * Returns once the needed values are found, at end of document, or after logging a parse
     * error, leaving whatever was appended.
     */
    private void parseMbbsForRegDereg(String mbbs, StringBuilder serviceId, StringBuilder actionTokenUrl, StringBuilder contentUrl, boolean isReg) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(mbbs.getBytes()), "UTF-8");
            boolean foundServiceId = false;
            boolean foundActionTokenUrl = false;
            boolean foundContentUrl = false;
            boolean inReply = false;
            boolean inKeydist = false;
            while (true) {
                int token = parser.next();
                if (token == 1) {
                    return;
                }
                if (token != 2) {
                    if (token != 3) {
                        continue;
                    } else {
                        String name = parser.getName();
                        // Closing tags reset the section flags, so an ATURL outside these sections
                        // is ignored.
                        if (name.equals("ReplyRegistration") || name.equals("ReplyDelete")) {
                            inReply = false;
                        } else if (name.equals("ReplyKeydist")) {
                            inKeydist = false;
                        }
                    }
                } else if (parser.getName().equals("ReplyRegistration") || parser.getName().equals("ReplyDelete")) {
                    inReply = true;
                } else if (parser.getName().equals("ReplyKeydist")) {
                    inKeydist = true;
                } else if (parser.getName().equals("StoreID")) {
                    if (inReply) {
                        serviceId.append(parser.nextText());
                        foundServiceId = true;
                    }
                } else if (parser.getName().equals("ATURL")) {
                    if (inReply) {
                        actionTokenUrl.append(parser.nextText());
                        foundActionTokenUrl = true;
                    } else if (inKeydist && isReg) {
                        contentUrl.append(parser.nextText());
                        foundContentUrl = true;
                    }
                }
                // Registration needs three values and deregistration two; until they are all
                // found, a repeated StoreID or ATURL is appended to the same builder rather than
                // replacing it.
                if (foundServiceId && foundActionTokenUrl) {
                    if (!isReg || foundContentUrl) {
                        return;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.d(logTag, e.toString());
        } catch (IOException e) {
            Log.d(logTag, e.toString());
        }
    }

    /**
     * Returns the text of the first Date inside a Product. With several products, the last one
     * containing a Date wins, and the result is null when there is no Date or a parse error
     * occurs.
     */
    public static String getContentUpdateDate(String xml) {
        String cate = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");
            while (true) {
                int token = parser.next();
                if (token == 1) {
                    break;
                } else if (token == 2) {
                    if (parser.getName().equals("Product")) {
                        // only the first Date of each product is taken; a later product overrides it
                        while (true) {
                            int token2 = parser.next();
                            if (token2 == 3 && parser.getName().equals("Product")) {
                                break;
                            } else if (token2 == 2) {
                                if (parser.getName().equals("Date")) {
                                    cate = parser.nextText();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cate;
    }

    /**
     * Returns false only when a ResultCode other than "0" is seen. Otherwise it returns true,
     * adding at most one URL pair, taken from the first Product and only if that product has both
     * ATURL and CURL.
     */
    private boolean ParseMbbsForLicenseAction(String mbbs, licenseAction action) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream stream = new ByteArrayInputStream(mbbs.getBytes());
            parser.setInput(stream, "utf-8");
            while (true) {
                int token = parser.next();
                if (token == 1) {
                    break;
                } else if (token == 2) {
                    if (parser.getName().equals("StoreID")) {
                        action.setServiceId(parser.nextText());
                    } else if (parser.getName().equals("ResultCode") && !parser.nextText().equals("0")) {
                        return false;
                    }
                }
            }
            stream.close();
            XmlPullParser parser2 = Xml.newPullParser();
            parser2.setInput(new ByteArrayInputStream(mbbs.getBytes()), "utf-8");
            while (true) {
                int token2 = parser2.next();
                if (token2 == 1) {
                    // A document with no Product succeeds with no actions added.
                    return true;
                } else if (token2 == 2 && parser2.getName().equals("Product")) {
                    break;
                }
            }
            // only the first product is read
            String contentUrl = null;
            String actionTokenUrl = null;
            // Stops at the product's end tag if either URL is missing, so a partial product adds
            // nothing.
            while (actionTokenUrl == null || contentUrl == null) {
                int token2 = parser2.next();
                if (token2 == 3 && parser2.getName().equals("Product")) {
                    return true;
                }
                if (token2 == 2) {
                    if (parser2.getName().equals("ATURL")) {
                        actionTokenUrl = parser2.nextText();
                    } else if (parser2.getName().equals("CURL")) {
                        contentUrl = parser2.nextText();
                    }
                }
            }
            action.putLicenseAction(actionTokenUrl, contentUrl);
            return true;
        } catch (Exception e) {
            // Parse errors still report true.
            e.printStackTrace();
            return true;
        }
    }

    /**
     * These error queries take no handle, so they read the core's last error state independent of
     * any instance.
     */
    public static int getLastDrmErrorNo() {
        return nativeGetLastDrmErrorNo();
    }

    public static int getLastCoreErrorNo() {
        return nativeGetLastCoreErrorNo();
    }

    public static String getLastErrorMessage() {
        return nativeGetLastErrorMessage();
    }

    public static String getLastError() {
        return nativeGetLastError();
    }

    public static boolean loadLibrary(String mSoPath) {
        return nativeLoadLibrary(mSoPath);
    }

    public static boolean unloadLibrary() {
        return nativeUnloadLibrary();
    }

    /**
     * Applies a config through the native call with a zero handle rather than this object's
     * instance.
     */
    public static int setConfig(DrmConfig config) {
        return nativeSetConfig(0, config);
    }

    public boolean isInitialized() {
        if (this.mNativeInstance != 0) {
            return true;
        }
        return false;
    }

    public String getDeviceId() {
        return nativeGetDeviceID(this.mNativeInstance);
    }

    public String getLastContentPath() {
        return nativeGetLastContentPath(this.mNativeInstance);
    }

    /**
     * preOpenFile runs first so a zero-length file has its size hint set before the native core
     * reads it; this overload requests all licenses.
     */
    public LicenseInfo[] getLicenseInfo(String path) {
        preOpenFile(path);
        return nativeGetLicenseInfo(this.mNativeInstance, path, true);
    }

    public LicenseInfo[] getLicenseInfo(String path, boolean getAll) {
        preOpenFile(path);
        return nativeGetLicenseInfo(this.mNativeInstance, path, getAll);
    }

    public String[] getServiceID(String path) {
        preOpenFile(path);
        return nativeGetServiceID(this.mNativeInstance, path);
    }

    public boolean isActivated(String path) {
        return nativeIsActivated(this.mNativeInstance, path);
    }

    /**
     * Returns 11 without any native call when the reply lacks a store ID, action-token URL or
     * content URL; otherwise it delegates to the string overload.
     */
    public int authorize(String xml, DrmListener listener, boolean sync) {
        StringBuilder serviceId = new StringBuilder();
        StringBuilder aturl = new StringBuilder();
        StringBuilder curl = new StringBuilder();
        parseMbbsForRegDereg(xml, serviceId, aturl, curl, true);
        if (serviceId.length() == 0 || aturl.length() == 0 || curl.length() == 0) {
            return 11;
        }
        return authorize(serviceId.toString(), aturl.toString(), curl.toString(), listener, sync);
    }

    /**
     * With sync true, the work runs as an AuthorizeTask on mTaskRunner: 0 is returned at once and
     * the real result reaches listener.onPostExecute. With sync false, the native result is
     * returned directly on the caller's thread.
     */
    public int authorize(final String serviceId, final String actionTokenUrl, final String contentUrl, final DrmListener listener, boolean sync) {
        if (sync) {
            this.mTaskRunner.executeAsync(new AuthorizeTask(this, serviceId, actionTokenUrl, contentUrl, listener), new TaskRunner.Callback<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    listener.onPostExecute(result);
                }
            });
            return 0;
        }
        return nativeAuthorizeDevice(this.mNativeInstance, serviceId, actionTokenUrl, contentUrl, listener);
    }

    /**
     * These public wrappers bind this instance's handle to the native call for callers holding
     * only the DrmManager.
     */
    public int callNativeAuthorize(String serviceId, String actionTokenUrl, String contentUrl, DrmListener listener) {
        return nativeAuthorizeDevice(this.mNativeInstance, serviceId, actionTokenUrl, contentUrl, listener);
    }

    public int callNativeDownload(String contentUrl, String serviceId, String actionTokenUrl, long limitSize, String userData, String fileName, DrmListener listener) {
        return nativeDownload(this.mNativeInstance, contentUrl, serviceId, actionTokenUrl, limitSize, userData, fileName, listener);
    }

    public int callNativeDeauthorize(String serviceId, String actionTokenUrl, DrmListener listener) {
        return nativeDeAuthorizeDevice(this.mNativeInstance, serviceId, actionTokenUrl, listener);
    }

    /**
     * Like authorize, but needs only the store ID and action-token URL; returns 11 if either is
     * missing.
     */
    public int deAuthorize(String xml, DrmListener listener, boolean sync) {
        StringBuilder serviceId = new StringBuilder();
        StringBuilder aturl = new StringBuilder();
        parseMbbsForRegDereg(xml, serviceId, aturl, null, false);
        if (serviceId.length() == 0 || aturl.length() == 0) {
            return 11;
        }
        return deAuthorize(serviceId.toString(), aturl.toString(), listener, sync);
    }

    public int deAuthorize(final String serviceId, final String actionTokenUrl, final DrmListener listener, boolean sync) {
        if (sync) {
            this.mTaskRunner.executeAsync(new DeauthorizeTask(this, serviceId, actionTokenUrl, listener), new TaskRunner.Callback<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    listener.onPostExecute(result);
                }
            });
            return 0;
        }
        return nativeDeAuthorizeDevice(this.mNativeInstance, serviceId, actionTokenUrl, listener);
    }

    /**
     * With sync true, the download is only queued as task type 0 with no content path and 0 is
     * returned; it runs when download starts the batch. Otherwise the native result is returned.
     */
    public int doDownload(String contentUrl, String serviceId, String actionTokenUrl, long limitSize, String userData, String fileName, DrmListener listener, boolean sync) {
        if (sync) {
            this.mTaskList.add(new DownloadTaskElement(0, this, null, contentUrl, serviceId, actionTokenUrl, limitSize, userData, fileName, listener));
            return 0;
        }
        return nativeDownload(this.mNativeInstance, contentUrl, serviceId, actionTokenUrl, limitSize, userData, fileName, listener);
    }

    /**
     * A queued append is task type 1 with limitSize -1 and no URL or file name; preOpenFile runs
     * at queue time, not at execution.
     */
    public int doAppendLicense(String contentPath, String serviceId, String actionTokenUrl, DrmListener listener, boolean sync) {
        preOpenFile(contentPath);
        if (sync) {
            this.mTaskList.add(new DownloadTaskElement(1, this, contentPath, null, serviceId, actionTokenUrl, -1, null, null, listener));
            return 0;
        }
        return nativeAppendLicense(this.mNativeInstance, serviceId, actionTokenUrl, contentPath, listener);
    }

    /**
     * Returns 11 for a null or empty path, otherwise the native result.
     */
    public int garbageCollectLicense(String contentPath, DrmListener listener) {
        preOpenFile(contentPath);
        if (contentPath == null || contentPath.equals("")) {
            return 11;
        }
        return nativeGarbageCollectLicense(this.mNativeInstance, contentPath, listener);
    }

    /**
     * Releases the native instance, then unloads the core library; the JNI bridge loaded by the
     * static block stays loaded.
     */
    public void shutdown() {
        destruction();
        nativeUnloadLibrary();
    }
}
