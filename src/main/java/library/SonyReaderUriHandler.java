package library;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * Handles the app's own "sonyreader:" links met in a store page or handed in by the browser: the
 * link's authority names the action, and the callback the screen gives does it.
 * "sonyreader://authenticate_user?token=..&success_url=..&fail_url=.." signs in with the token;
 * goto_library and goto_signin go to those screens; any other link ends the flow.
 */
public class SonyReaderUriHandler {
    private final ReaderUriCallback callback;

    public SonyReaderUriHandler(ReaderUriCallback callback) {
        this.callback = callback;
    }

    /**
     * activity is not used here.
     */
    public void onSonyReaderUri(FragmentActivity activity, Uri uri) {
        // The link's authority is its host part. A link without one gives null and ends the flow.
        String action = uri.getAuthority();
        if ("authenticate_user".equals(action)) {
            // getQueryParameter decodes percent escapes and gives null for a missing parameter.
            callback.authenticate(uri.getQueryParameter("token"), uri.getQueryParameter("success_url"),
                    uri.getQueryParameter("fail_url"));
        } else if ("goto_library".equals(action)) {
            callback.gotoLibrary();
        } else if ("goto_signin".equals(action)) {
            callback.gotoSignIn();
        } else {
            // Any unknown action ends the flow.
            callback.done();
        }
    }
}
