/*
 * Only verbose-logs each scanned file path together with the URI the media scanner reported for
 * it.
 */
package app.library;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.draratro.drbd.reader.android.util.LogAdapter;

public final class MtpScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener
{
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        LogAdapter.verbose("MTPScanUtil", "Scanned " + path + " -> uri: " + uri);
    }
}
