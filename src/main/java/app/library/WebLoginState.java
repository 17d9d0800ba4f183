/*
 * Holder that UrlTextFetcher reads and updates: URL, receiving activity and loading flag.
 */
package app.library;

import com.draratro.drbd.mobile.reader.librarycode.activities.WebLoginActivity;

public final class WebLoginState {
    public WebLoginActivity activity;
    public String url;
    public boolean loading;
}
