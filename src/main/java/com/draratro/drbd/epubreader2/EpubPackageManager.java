/*
 * Keeps one shared EPUB package per content path, with a count of how many callers hold it, so
 * repeated opens of a book reuse the same package and it is closed only when the last holder lets
 * go. open builds the package on first use, loading its setting and markups and registering it
 * with the resource provider; later opens and lock raise the count, while close and unlock lower
 * it and dispose the package at zero. A one-permit semaphore guards the table during these
 * changes. The nested package reads rendition metadata when it is built and opens an extractor on
 * the package file. It serves entries by paths under a virtual path made from a digest of the
 * package path, and builds the OPF path, spine list, sound list and NCX table of contents only
 * when first asked for. StreamInfo wraps one entry's stream together with its length, MIME type
 * and a hash value.
 */
package com.draratro.drbd.epubreader2;

import android.media.MediaDataSource;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media.RdkMediaDataSource;
import com.draratro.drbd.epubreader2.media2.SoundSpec;
import com.draratro.drbd.epubreader2.opf.IAreaElement;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.epubreader2.opf.SpineList;
import com.draratro.drbd.epubreader2.sview2.Sv2WebtoonUniqueDataBridge;
import com.draratro.jp.DrmManager.DecryptedInputStream;
import com.draratro.jp.DrmManager.MetadataParser;
import com.draratro.jp.DrmManager.MnhExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import debug.DebugReport;
import logging.Logger2;
import monitor.MediaPlayerObjectMonitor;
import util.IconProvider;

public class EpubPackageManager implements IEpubPackageManager {
    /**
     * Root for every package's virtual path; each package joins this prefix with a digest of its
     * package path, giving a value shaped like "/epubContent/<digest>".
     */
    private static final String _contentPrefix = "/epubContent";

    private IReaderApplication mApplication;
    /**
     * Has a single permit, so open, lock and unlock read and change contentTable one thread at a
     * time; each of them releases it in a finally block.
     */
    private Semaphore mSem = new Semaphore(1);

    /**
     * Maps content path to its shared Entry. Because this is a LinkedHashMap, getStatus lists
     * packages in the order they were first opened.
     */
    private HashMap<String, Entry> contentTable = new LinkedHashMap<>();

    private EpubPackageManager(@NonNull final IReaderApplication application) {
        mApplication = application;
    }

    /**
     * Only way to get a manager, because the constructor is private; each call returns a new
     * manager with an empty table.
     */
    public static IEpubPackageManager newInstance(@NonNull final IReaderApplication application) {
        Logger2.enter();
        return new EpubPackageManager(application);
    }

    @Override
    public void close(@Nullable IEpubPackage ep) {
        // Only lowers the reference count through unlock, so the package stays open while other
        // holders remain; a null package is logged as 0 and "null" and then ignored.
        Logger2.enter(ep != null ? ep.hashCode() : 0, ep != null ? ep.getContentPath() : "null");

        unlock(ep);

        Logger2.exit();
    }

    @Override
    public String getContentPrefix() {
        return _contentPrefix;
    }

    @Override
    public IEpubPackage getEpubPackage(String contentPath) {
        // Reads the table without taking the semaphore. Returns null for a null path, for a path
        // never opened, and for one whose last reference has already been released.
        Entry entry = contentPath != null ? contentTable.get(contentPath) : null;
        if (entry != null) {
            return entry.mPackage;
        }
        return null;
    }

    @Override
    public String getStatus() {
        StringBuilder sb = new StringBuilder();
        // Produces a line such as "packages:2" and then one line per package, for example
        // "book.epub, refs:1"; only the file name part of the content path is shown.
        sb.append(String.format(Locale.US, "packages:%d\n", contentTable.size()));
        for (Entry entry : contentTable.values()) {
            sb.append(String.format(Locale.US, "%s, refs:%d\n", new File(entry.mPackage.getContentPath()).getName(), entry.refCounts));
        }
        return sb.toString();
    }

    @Override
    public synchronized void lock(@Nullable IEpubPackage ep) {
        if (ep != null) {
            long waitId = System.currentTimeMillis();
            try {
                Logger2.enter(waitId);
                mSem.acquire();
                Logger2.log(waitId);

                Entry entry = contentTable.get(ep.getContentPath());
                if (entry != null) {
                    entry.refCounts++;
                }

            } catch (InterruptedException e) {
                Logger2.interrupted();
            } finally {
                mSem.release();
                Logger2.exit(waitId);
            }
        }
    }

    @Override
    public IEpubPackage open(final String contentPath) {
        Logger2.enter(contentPath);
        EpubPackage ep = null;

        IEpubSetting setting;
        IEpubMarkupStore markups;

        long waitId = System.currentTimeMillis();
        Entry entry = null;
        try {
            mSem.acquire();

            entry = contentTable.get(contentPath);
            if (entry == null) {
                // 他のEpubPackageの音声解放.
                IRdkMediaPlayerManager mediaPlayerManager = mApplication.getMediaPlayerManager();
                // Runs only when a new package is being created; reopening a package already in
                // the table leaves the player manager untouched.
                if (mediaPlayerManager != null) {
                    mediaPlayerManager.clear();
                }

                // The application's stored setting and markups win; fresh empty ones are made only
                // when it has none for this path.
                setting = mApplication.loadSetting(contentPath);
                if (setting == null) {
                    setting = EpubSetting.newInstance(null, contentPath);
                }

                markups = mApplication.loadMarkups(contentPath);
                if (markups == null) {
                    markups = EpubMarkupStore.newInstance(contentPath);
                }

                // contentPath is passed as both the content path and the package path, so the
                // extractor and metadata parser open the file at contentPath itself.
                ep = new EpubPackage(mApplication, contentPath, contentPath, setting, markups, this);
                // Register the package with the object monitor.
                ((MediaPlayerObjectMonitor) mApplication.getObjectMonitor()).register(ep);

                mApplication.getResourceProvider().addContent(ep);
                // setViewerUrlString combines the provider's viewer URL with the virtual path
                // computed in the constructor, so the startup URL points at this package's
                // entries.
                ep.setViewerUrlString(mApplication.getResourceProvider().getViewerUrlString());
                ep.setTocViewerUrlString(mApplication.getResourceProvider().getTocViewerUrlString());
                ep.setNonLinearViewerUrlString(mApplication.getResourceProvider().getNonLinearViewerUrlString());
                entry = new Entry(ep);
                // Keyed by the package's content path, which equals contentPath, so later open,
                // lock and unlock calls with the same path find this entry.
                contentTable.put(ep.getContentPath(), entry);

                Logger2.log(ep.toString());
            } else {
                entry.refCounts++;
                ep = entry.mPackage;
            }
        } catch (InterruptedException e) {
            Logger2.failed();
        } finally {
            mSem.release();
        }

        if (ep != null) {
            // entry is set whenever ep is set, since both come from the same branch, so reading
            // its count here is safe from null.
            Logger2.log(ep.hashCode(), ep.getContentPath(), entry.refCounts);
        }
        return ep;
    }

    @Override
    public void save(IEpubPackage ep) {
        if (ep != null) {
            mApplication.saveSetting(ep.getSetting());
            mApplication.saveMarkups(ep.getMarkupStore());
        }
    }

    @Override
    public synchronized void unlock(@Nullable IEpubPackage ep) {
        if (ep != null) {
            long waitId = System.currentTimeMillis();
            try {
                Logger2.enter(waitId);
                mSem.acquire();
                Logger2.log(waitId);

                Entry entry = contentTable.get(ep.getContentPath());
                if (entry != null) {
                    entry.refCounts--;
                    Logger2.log(ep.getContentPath(), entry.refCounts);

                    if (entry.refCounts <= 0) {
                        Entry despose = contentTable.remove(ep.getContentPath());
                        if (despose != null) {
                            Logger2.log(ep.getContentPath());
                            mApplication.getResourceProvider().removeContent(ep);
                            despose.mPackage.close();
                        }
                    }
                }

            } catch (InterruptedException e) {
                Logger2.interrupted();
            } finally {
                mSem.release();
                Logger2.exit(waitId);
            }
        }
    }

    /**
     * Pairs a package with its number of outstanding opens and locks; it starts at 1 for the open
     * that created it.
     */
    public static class Entry {
        EpubPackage mPackage;
        int refCounts;

        public Entry(@NonNull EpubPackage ep) {
            mPackage = ep;
            refCounts = 1;
        }
    }

    /**
     * One opened book: its rendition flags, an extractor that yields decrypted entries, and views
     * of its OPF, spine, sounds and table of contents that are built on demand.
     */
    public static class EpubPackage implements IEpubPackage {
        private IReaderApplication mReaderApplication;
        private String mContentPath;
        private IEpubSetting mSetting;

        private IEpubMarkupStore mMarkupStore;
        private ISpineList mSpineList;
        private MnhExtractor _extractor = null;
        private String _pkgPath;
        private String _virtualPath;
        private int _lastError = 0;
        private String _startupUrlString;
        private int mDirection;
        private int mLayout;
        private int mOrientation;
        private int mSpread;
        private int mDefaultLayout;

        private String mTocUrlString;
        private String mNcxTocPath;
        private int mTocFontSize;
        private String mTocViewerUrlString;
        private INotificationListener mNotificationListener;
        private String mNonLinearUrlString;

        private String mOpfPath = null;

        HashMap<String, Integer> mEntries;

        private String mTitle;
        private boolean bFixed;
        private boolean bWebtoonEnabled;
        private List<MediaBrowserCompat.MediaItem> mSoundList;

        /**
         * Reads the metadata first, then opens the extractor. The result of open is kept in
         * _lastError, and getStream hands out streams only while it is 0. It also resets the
         * shared webtoon bridge singleton and sets its flag, so the package built most recently
         * decides that shared state.
         */
        public EpubPackage(@NonNull IReaderApplication app, @NonNull final String contentPath, final String pkgPath, IEpubSetting setting, IEpubMarkupStore markups, IEpubPackageManager epubPackageManager) {
            super();
            mReaderApplication = app;
            mContentPath = contentPath;
            mSetting = setting;
            mMarkupStore = markups;
            _pkgPath = pkgPath;
            MetadataParser parser = new MetadataParser(_pkgPath);

            // Layout codes: 1 when the metadata says fixed layout, otherwise 0; mLayout below
            // follows the same rule.
            if (parser.isFixed()) {
                mDefaultLayout = 1;
            } else {
                mDefaultLayout = 0;
            }

            // Direction code: 1 for right-to-left, 0 for left-to-right, and -1 when the metadata
            // states neither.
            if (parser.isRtL()) {
                mDirection = 1;
            } else if (parser.isLtR()) {
                mDirection = 0;
            } else {
                mDirection = -1;
            }

            if (parser.isFixed()) {
                mLayout = 1;
            } else {
                mLayout = 0;
            }

            mTitle = parser.getTitle();

            // Orientation code: 2 for "portrait", 1 for "landscape", and 0 when the value is empty
            // or anything else.
            String orientation = parser.getRenditionOrientation();
            mOrientation = 0;
            if (!TextUtils.isEmpty(orientation)) {
                switch (orientation) {
                    case "portrait":
                        mOrientation = 2;
                        break;
                    case "landscape":
                        mOrientation = 1;
                        break;
                }
            }

            // Spread code: 0 for "auto", empty or unknown values, 4 for "none", 1 for "landscape",
            // 2 for "portrait" and 3 for "both".
            String spread = parser.getRenditionSpread();
            mSpread = 0;
            if (!TextUtils.isEmpty(spread)) {
                switch (spread) {
                    case "auto":
                        mSpread = 0;
                        break;
                    case "none":
                        mSpread = 4;
                        break;
                    case "landscape":
                        mSpread = 1;
                        break;
                    case "portrait":
                        mSpread = 2;
                        break;
                    case "both":
                        mSpread = 3;
                        break;
                }
            }

            bFixed = parser.isFixed();
            bWebtoonEnabled = parser.isScrolled();
            Sv2WebtoonUniqueDataBridge.getInstance().resetAll();
            Sv2WebtoonUniqueDataBridge.getInstance().setWebtoonEnable(bWebtoonEnabled);

            parser.close();

            // "SHA" selects SHA-1, so the 20-byte digest becomes 27 URL-safe Base64 characters
            // with no padding or line breaks; this keeps the virtual path usable inside URLs.
            String pkgPathDigest = digest(_pkgPath);

            String basePath = epubPackageManager.getContentPrefix();
            _virtualPath = new File(basePath, pkgPathDigest).getPath();

            // _extractor is still null at this point in construction, so the extractor is opened
            // exactly once for each package.
            if (_extractor == null) {
                _extractor = new MnhExtractor();
                Logger2.log(toString(), _extractor.toString(), pkgPath);
                _lastError = _extractor.open(pkgPath);
                // Keeps its own copy of the entry map. When the extractor returns null, mEntries
                // stays null, and cvtPackagePath and getSpineInfo then behave as if the package
                // had no entries.
                HashMap<String, Integer> temp = _extractor.getItemEntries();
                if (temp != null) {
                    mEntries = new HashMap<>(temp);
                }
            }
        }


        /**
         * Static accessors used by the inner StreamInfo class to reach the outer package's
         * extractor and NCX path.
         */
        public static MnhExtractor extractorOf(EpubPackage ep) {
            return ep._extractor;
        }

        public static String ncxTocPathOf(EpubPackage ep) {
            return ep.mNcxTocPath;
        }


        /**
         * After this, getExtractor returns null and the spine list is dropped, so a later
         * getSpineList builds it again. The listener is told about the close on every call.
         */
        public void close() {
            if (_extractor != null) {
                _extractor.close();
                Logger2.log(toString(), _extractor.toString());
                _extractor = null;
            }
            if (mNotificationListener != null) {
                mNotificationListener.onClose();
            }

            mSpineList = null;
        }

        @Override
        public String cvtPackagePath(String virtualPath) {
            if (mEntries != null) {
                Set<String> keys = mEntries.keySet();
                Set<String> set = new HashSet<>();
                File file = new File(virtualPath);
                String fileName = file.getName();
                for (String key : keys) {
                    if (key != null) {
                        file = new File(key);
                        String temp = file.getName();
                        if (temp.equalsIgnoreCase(fileName)) {
                            set.add(key);
                        }
                    }
                }

                for (String key : set) {
                    return key;
                }
            }

            return null;
        }

        /**
         * Returns the Base64 form of the digest, or the literal "dummy" when the charset or the
         * algorithm is not available.
         */
        public String digest(String value) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                byte[] digestData = digest.digest(value.getBytes("utf-8"));
                value = Base64.encodeToString(digestData, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                value = "dummy";
            }
            return value;
        }

        @Override
        public String getContentPath() {
            return mContentPath;
        }

        @Override
        public int getDefaultLayout() {
            return mDefaultLayout;
        }

        @Override
        public int getDirection() {
            return mDirection;
        }

        @Nullable
        @Override
        public MnhExtractor getExtractor() {
            return _extractor;
        }

        @Override
        public int getLastError() {
            return _lastError;
        }

        @Override
        public int getLayout() {
            return mLayout;
        }

        @Override
        @Nullable
        public String getLocalPath(String virtualPath) {
            // Cuts off the virtual path and the separator after it: with _virtualPath
            // "/epubContent/abc", the input "/epubContent/abc/OEBPS/a.html" gives "OEBPS/a.html".
            // Returns null for paths outside the package.
            int virtualPathLength = _virtualPath.length();
            if (virtualPath.startsWith(_virtualPath)) {
                return virtualPath.substring(virtualPathLength + 1);
            } else {
                return null;
            }
        }

        @Override
        public IEpubMarkupStore getMarkupStore() {
            return mMarkupStore;
        }

        @Override
        public MediaDataSource getMediaDataSource(String virtualPath) throws IOException {

            // Decodes first so that percent-encoded names match entry names; the entry path is
            // everything after the first occurrence of the virtual path and its separator. Returns
            // null when the path is empty or the extractor has no such entry.
            String decodedUrl = URLDecoder.decode(virtualPath, "utf-8");
            int index = decodedUrl.indexOf(_virtualPath) + _virtualPath.length() + 1;
            String tempPath = decodedUrl.substring(index);
            MediaDataSource dataSource = null;

            if (!TextUtils.isEmpty(tempPath)) {
                DecryptedInputStream inputStream = (DecryptedInputStream) _extractor.getStream(tempPath);
                if (inputStream != null) {
                    dataSource = RdkMediaDataSource.newInstance(inputStream);
                }
            }

            return dataSource;
        }

        @Nullable
        @Override
        public String getNonLinearUrlString(@Nullable String pkgUrl) {
            // Appends pkgUrl to the non-linear viewer URL; an empty or null pkgUrl gives null.
            return !TextUtils.isEmpty(pkgUrl) ? new StringBuilder().append(mNonLinearUrlString).append(pkgUrl).toString() : null;
        }

        @Override
        public String getOpfPath() {
            // Reads META-INF/container.xml from the package and takes the full-path of the first
            // rootfile element that has a non-empty one. A found path is cached in mOpfPath. When
            // none is found or parsing fails, the result stays null and the next call tries again.
            Logger2.enter(toString());

            if (mOpfPath == null) {
                String opfPath = null;
                DecryptedInputStream instream = null;
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    try {
                        Logger2.log(_extractor == null ? "null" : _extractor.toString());
                        instream = (DecryptedInputStream) _extractor.getStream("META-INF/container.xml");
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new InputStreamReader(IconProvider.decodeStream(instream)));
                        int type = parser.getEventType();
                        while (type != XmlPullParser.END_DOCUMENT) {
                            switch (type) {
                                case XmlPullParser.START_TAG:
                                    String tag = parser.getName();
                                    if (tag.equals("rootfile")) {
                                        opfPath = parser.getAttributeValue("", "full-path");
                                        if (!TextUtils.isEmpty(opfPath)) {
                                            // Setting the type to END_DOCUMENT and continuing ends
                                            // the loop at once, without reading the rest of the
                                            // document.
                                            type = XmlPullParser.END_DOCUMENT;
                                            continue;
                                        }
                                    }
                                    break;
                            }
                            type = parser.next();
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (instream != null) {
                            instream.close();
                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOpfPath = opfPath;
            }

            Logger2.exit();
            return mOpfPath;
        }

        @Override
        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public String getPkgPath() {
            return _pkgPath;
        }

        @Override
        public IEpubSetting getSetting() {
            return mSetting;
        }

        @Override
        public List<MediaBrowserCompat.MediaItem> getSoundList() {
            // Built once and then returned as is, even when it is empty. When no spine exists yet,
            // one is loaded with page option 0. Each audio element becomes a SoundSpec whose media
            // id is the element's audio CFI and whose URI is its href.
            if (mSoundList == null) {
                mSoundList = new LinkedList<MediaBrowserCompat.MediaItem>();

                if (mSpineList == null) {
                    String packagePath = getOpfPath();
                    if (!TextUtils.isEmpty(packagePath)) {
                        try {
                            mSpineList = SpineList.newInstance(mReaderApplication, this, packagePath, 0);
                        } catch (XmlPullParserException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                if (mSpineList != null) {
                    for (ISpine spine : mSpineList) {
                        for (IAreaElement element : spine.getAreaElementList()) {
                            if (element instanceof IAudioElement) {
                                Logger2.log(((IAudioElement) element).getAudioElementCfi(), element.getHref());
                                MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                                        .setMediaId(((IAudioElement) element).getAudioElementCfi())
                                        .setMediaUri(Uri.parse(element.getHref()))
                                        .build();

                                SoundSpec spec = new SoundSpec(desc, 3, (IAudioElement) element);
                                mSoundList.add(spec);
                            }
                        }
                    }
                }
            }

            return mSoundList;
        }

        @Override
        public JSONObject getSpineInfo() {
            // Copies each entry name and its integer value into a JSON object; the object is empty
            // when mEntries is null.
            JSONObject rootObject = new JSONObject();

            if (mEntries != null) {
                Set<String> keys = mEntries.keySet();
                for (String key : keys) {
                    int value = mEntries.get(key);
                    try {
                        rootObject.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return rootObject;
        }

        @Override
        public synchronized ISpineList getSpineList(int flag) {
            Logger2.enter();

            if (mSpineList == null) {
                try {
                    initSpineList(flag);
                } catch (Exception ex) {
                }
            } else {
                if (mSpineList.getPageOption() != flag) {
                    mSpineList.updatePageList(flag);
                }
            }
            Logger2.exit();
            return mSpineList;
        }

        @Override
        public int getSpread() {
            return mSpread;
        }

        @Override
        public String getStartupUrlString() {
            return _startupUrlString;
        }

        @Nullable
        @Override
        public IStreamInfo getStream(final String s) throws IOException {
            // Returns null for an empty name or when the extractor failed to open (_lastError is
            // not 0). Otherwise it builds a new StreamInfo that reads the entry at once.
            IStreamInfo info = null;
            if (!TextUtils.isEmpty(s)) {
                Logger2.log(s);
                if (_lastError == 0) {
                    info = new EpubPackage.StreamInfo(_pkgPath, s);
                }
            }
            return info;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getTocViewUrlString() {
            // Example: viewer "v?u=", TOC "/epubContent/abc/OEBPS/toc.ncx" and size 16 give
            // "v?u=/epubContent/abc/OEBPS/toc.ncx&fontSize=16". Returns null until setTocUrlString
            // or useNcxToc sets a TOC URL.
            String url = null;
            if (!TextUtils.isEmpty(mTocUrlString)) {
                int tocFontSize = mTocFontSize;
                url = mTocViewerUrlString + mTocUrlString + "&fontSize=" + tocFontSize;
            }
            return url;
        }

        @Nullable
        @Override
        public String getVirtualPath() {
            return _virtualPath;
        }

        @Override
        public void initSpineList(int i) {
            Logger2.enter();
            if (TextUtils.isEmpty(getOpfPath())) {
                throw new RuntimeException("can't find opf file");
            }
            if (mSpineList == null) {
                try {
                    mSpineList = SpineList.newInstance(mReaderApplication, this, getOpfPath(), i);
                } catch (XmlPullParserException e) {
                    throw new RuntimeException(e);
                }
            }

            Logger2.exit();
        }


        @Override
        public boolean isFixed() {
            return bFixed;
        }

        @Override
        public boolean isScrolled() {
            return bWebtoonEnabled;
        }

        @Override
        public boolean isVirtualPath(@NonNull String pkgUrl) {
            // A plain prefix test against this package's virtual path; a different package's
            // digest does not match.
            return pkgUrl.startsWith(_virtualPath);
        }

        @Override
        @Deprecated
        public boolean isWebtoonEnabled() {
            return bWebtoonEnabled;
        }

        public void setNonLinearViewerUrlString(@Nullable String viewerUrl) {
            mNonLinearUrlString = viewerUrl;
        }

        @Override
        public void setNotificationListener(@NonNull INotificationListener listener) {
            mNotificationListener = listener;
        }


        @Override
        public void setTocUrlString(String url, int fontSize) {
            mTocUrlString = url;
            mTocFontSize = fontSize;
            mNcxTocPath = null;
        }

        public void setTocViewerUrlString(@Nullable String viewerUrl) {
            mTocViewerUrlString = viewerUrl;
        }

        public void setViewerUrlString(@Nullable String viewerUrl) {
            // Combines viewerUrl with this package's virtual path, so it must be called after the
            // constructor has set _virtualPath.
            _startupUrlString = DebugReport.begin(viewerUrl).append(_virtualPath).toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder().append(super.toString()).append(" [").append(mContentPath).append(",").append(_pkgPath);
            return sb.append(",").append(_virtualPath).append("]").toString();
        }

        @Override
        public void useNcxToc() {
            XmlPullParserFactory factory;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                String opf = getOpfPath();
                if (opf != null) {
                    DecryptedInputStream instream = null;
                    String ncxPath = null;
                    try {
                        instream = (DecryptedInputStream) _extractor.getStream(opf);
                        if (instream != null) {
                            XmlPullParser parser = factory.newPullParser();
                            parser.setInput(new InputStreamReader(IconProvider.decodeStream(instream)));
                            int type = parser.getEventType();
                            // Stop at the first NCX item of the manifest.
                            parse:
                            while (type != XmlPullParser.END_DOCUMENT) {
                                switch (type) {
                                    case XmlPullParser.START_TAG:
                                        String tag = parser.getName();
                                        switch (tag) {
                                            case "item":
                                                String mediaType = parser.getAttributeValue("", "media-type");
                                                switch (mediaType) {
                                                    case "application/x-dtbncx+xml":
                                                        ncxPath = parser.getAttributeValue("", "href");
                                                        break parse;
                                                }
                                                break;
                                        }
                                }
                                type = parser.next();
                            }
                        }
                    } finally {
                        if (instream != null) {
                            instream.close();
                        }
                    }
                    if (ncxPath != null) {
                        // Example: OPF "OEBPS/content.opf" with href "toc.ncx" gives
                        // "OEBPS/toc.ncx". An OPF with no folder, such as "content.opf", keeps the
                        // href as it is.
                        int paths = opf.lastIndexOf('/');
                        if (paths >= 0) {
                            mNcxTocPath = opf.substring(0, paths) + "/" + ncxPath;
                        } else {
                            mNcxTocPath = ncxPath;
                        }
                        mTocUrlString = getVirtualPath() + "/" + mNcxTocPath;
                        mTocFontSize = 16;
                        Logger2.log(mTocUrlString);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public class StreamInfo implements IEpubPackage.IStreamInfo {

            private String _mimeType;
            private String _hashValue;
            private long _contentLength;
            private InputStream _in;
            private String _pkgPath;

            public StreamInfo(@NonNull String pkgPath, @NonNull String contentPath) throws IOException {
                super();
                Logger2.enter(pkgPath, contentPath);
                _pkgPath = pkgPath;
                if (extractorOf(EpubPackage.this) != null) {
                    if ((!TextUtils.isEmpty(ncxTocPathOf(EpubPackage.this))) && contentPath.equals(ncxTocPathOf(EpubPackage.this))) {
                        extractorOf(EpubPackage.this).getStream(contentPath);

                    } else {
                        DecryptedInputStream instream = (DecryptedInputStream) extractorOf(EpubPackage.this).getStream(contentPath);
                        if (instream != null) {
                            _in = instream;
                            _contentLength = ((DecryptedInputStream) _in).length();
                            _hashValue = calcHash((DecryptedInputStream) _in);
                            _mimeType = MimeTypeTable.getMimeType(contentPath);
                            Logger2.log(contentPath);

                        } else {
                            Logger2.log(contentPath);
                        }
                    }

                } else {
                    Logger2.log(contentPath);
                }
            }

            private String calcHash(DecryptedInputStream in) {
                // Key example: URL "u" with length 100 gives "u-100", and String.hashCode of that
                // is shown in hex. Negative hashes print as eight two's-complement digits, and
                // equal URL and length always give the same value.
                String key = in.getUrl() + "-" + in.length();
                int hash = key.hashCode();
                return Integer.toHexString(hash);
            }

            @Override
            public long getContentLength() {
                return _contentLength;
            }

            @Override
            public String getHashValue() {
                return _hashValue;
            }

            @Override
            public String getMimeType() {
                return _mimeType;
            }

            @Override
            public InputStream getStream() {
                return _in;
            }

            @Override
            public String toString() {
                return String.format(Locale.US, "[%s, %d, %s, %s, %s]", _pkgPath, _contentLength, _mimeType, _hashValue, _in == null ? "null" : _in.toString());
            }
        }
    }


}
