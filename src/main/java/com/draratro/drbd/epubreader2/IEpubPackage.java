package com.draratro.drbd.epubreader2;

import android.media.MediaDataSource;
import android.support.v4.media.MediaBrowserCompat;

import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.jp.DrmManager.MnhExtractor;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One opened EPUB package: its rendition properties, its setting and markups, and the streams of
 * the files it holds, addressed by their path in the package.
 */
public interface IEpubPackage {

    /**
     * One file read out of the package.
     */
    interface IStreamInfo {
        long getContentLength();

        String getHashValue();

        String getMimeType();

        InputStream getStream();
    }

    /**
     * Told when the package is closed.
     */
    interface INotificationListener {
        void onClose();
    }

    /**
     * Turns a virtual path, as isVirtualPath recognises, into a path inside the package.
     */
    String cvtPackagePath(String virtualPath);

    String getContentPath();

    int getDefaultLayout();

    int getDirection();

    MnhExtractor getExtractor();

    int getLastError();

    int getLayout();

    String getLocalPath(String virtualPath);

    IEpubMarkupStore getMarkupStore();

    /**
     * A MediaDataSource lets a MediaPlayer read the file straight out of the package.
     */
    MediaDataSource getMediaDataSource(String virtualPath) throws IOException;

    String getNonLinearUrlString(String pkgUrl);

    String getOpfPath();

    int getOrientation();

    String getPkgPath();

    IEpubSetting getSetting();

    /**
     * In the MediaBrowserCompat item form a media browser service lists playable items in.
     */
    List<MediaBrowserCompat.MediaItem> getSoundList();

    JSONObject getSpineInfo();

    ISpineList getSpineList(int flag);

    int getSpread();

    String getStartupUrlString();

    /**
     * Fails with IOException when the path cannot be read out of the package.
     */
    IStreamInfo getStream(String path) throws IOException;

    String getTitle();

    String getTocViewUrlString();

    String getVirtualPath();

    /**
     * Builds the spine list for this flag; getSpineList takes the same flag.
     */
    void initSpineList(int flag);

    boolean isFixed();

    boolean isScrolled();

    boolean isVirtualPath(String pkgUrl);

    @Deprecated
    boolean isWebtoonEnabled();

    void setNotificationListener(INotificationListener listener);

    void setTocUrlString(String url, int fontSize);

    void useNcxToc();
}
