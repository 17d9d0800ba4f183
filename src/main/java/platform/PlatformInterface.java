package platform;

import com.draratro.drbd.reader.servicedb.ReaderSystemConfigDb;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.Map;

/**
 * What the reader service asks of the app platform hosting it: paths, device id and network
 * state, and the callbacks it reports downloads, returns and configuration through.
 * PlatformImpl (app side) and HybridPlatformImpl implement it; AppPreferencesIf and
 * ServiceSidePref hand the current one on.
 */
public interface PlatformInterface {

    /**
     * Declared to throw any Exception, so every caller has to catch it or pass it on.
     */
    boolean checkDoubleBookByUrl(String url) throws Exception;

    String getDeviceID();

    boolean isNetworkAvailable();

    String getReaderContentPath();

    String getReaderTempPath();

    String getReaderContentPartitions();

    /**
     * In bytes, as the name says; compare it with byte sizes only.
     */
    long getContentDownloadLimitSizeBytes();

    void onReaderServiceConnected();

    void onReaderServiceDisconnected();

    void checkForDrmCorruption(int apiCallCode, Map<String, Object> errorStatus);

    void onDownloadComplete(String url, String fileLocation, boolean state, WebApiConstants.Errors error,
            String errorString, String errorCode, String bookTitle, String bookPrimaryKey, String proto);

    void updateStatus(String bookId, String title, boolean state);

    /**
     * Reports the same url, fileLocation, state and error as onDownloadComplete, but with
     * primaryKey and assetId instead of title and key.
     */
    void updateBookDB(String url, String fileLocation, boolean state, WebApiConstants.Errors error,
            String primaryKey, String assetId);

    void updateSystemConfig(ReaderSystemConfigDb config);

    void returnBookComplete(String loanId, String bookId, boolean status);

    /**
     * Keyed by bookPrimaryKey, like onDownloadComplete's bookPrimaryKey, not by url.
     */
    void onDownloadProgress(String bookPrimaryKey, int percentComplete);
}
