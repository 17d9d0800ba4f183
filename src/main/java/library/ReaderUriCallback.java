package library;

/**
 * What a screen does for each "sonyreader:" link that SonyReaderUriHandler reads: sign in with
 * the token the store hands over, close, or go to the library or the sign-in screen.
 */
public interface ReaderUriCallback {
    /**
     * Each argument is null when the link lacks that query parameter.
     */
    void authenticate(String authToken, String successUrl, String failUrl);

    void done();

    void gotoLibrary();

    void gotoSignIn();
}
