package library;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * Handles the app's own "sonyreader:" links met in a store page; WebViewFragment hands them on to
 * the handler its host sets.
 */
public interface SonyReaderUriHandler {
    void onSonyReaderUri(FragmentActivity activity, Uri uri);
}
