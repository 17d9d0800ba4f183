package com.draratro.drbd.mobile.reader.librarycode.activities;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.EpubReaderFragment;
import com.draratro.drbd.epubreader2.IEpubSearchResult;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.sview.SvFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.KeepTurnOnModule;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.StringUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitTextSelectionBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.android.util.LogAdapter;
import resources.IdResources;
import resources.ResourceStrings;
import books.BookDownloader2;
import books.BookPathUtils;
import java.util.ArrayList;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback,
        ISearchFeature.ICallback, Observer
{
    private static final String logTag;

    private Book book;

    private String bookPath;
    private String nextBookAid;
    private String selectedText;
    private int contentType;
    private String prevBookAid;
    private String prevBookId;
    private String nextPaidContentAid;
    private String nextBookId;
    private String prevPaidContentAid;
    private boolean autoRotate;

    private ReaderKitSearchResultPanel searchResultPanel;
    private ISearchFeature searchFeature;
    private ReadingSearchView searchView;
    private View searchPanelView;

    private ReaderKitTextSelectionBar textSelectionBar;
    private Animation fadeInAnimation2;
    private Animation fadeOutAnimation2;

    private ReaderApp readerApp;
    private boolean bookLoaded;
    private boolean loadingFlag;
    private StatusEnum status;

    private Toolbar toolbar;
    private MenuItem bookInfoMenuItem;
    private MenuItem firstMenuItem, secondMenuItem, fifthMenuItem, fifthMenuItem2, orientationLockItem, bookInfoItem;
    private ActionMenuView actionMenuView;
    private View orientationIconLayout;
    private ImageView orientationIconImage;
    private View readingMenuView;
    private Bitmap loadingImage;
    private IEpubSearchResult[] searchResults;
    private int lastPageIndex;
    private int loadingState;
    private boolean pageJumpObserved;

    private KeepTurnOnModule keepTurnOnModule;
    private FirebaseAnalytics analytics;

    private enum ReadNextResult {
        Ok,             // successful transition to next book
        NoBooksFound,   // no next books in series was found
        LastBook,       // Unable to switch to next book, as we are on the last book
        NeedToDownload, // unable to switch to next book, as the next book needs to be downloaded
        ShowNextBookInfo // go to Brief page for next book
    }

    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search
    }

    private void quitActivity() {
        stopMediaPlay();
        finish();
    }

    private static WindowInsetsCompat applyWindowInsetPadding(View v, WindowInsetsCompat insets) {
        // The inset is made symmetric: the larger of the left and right insets pads both sides, so
        // the content stays centred. For example, left 0 and right 48 gives 48 on each side.
        // Returning CONSUMED stops these insets from reaching child views.
        int insetLeft = insets.getInsets(WindowInsetsCompat.Type.a()).left;
        int insetRight = insets.getInsets(WindowInsetsCompat.Type.a()).right;
        int inset = Math.max(insetLeft, insetRight);
        v.setPadding(inset, 0, inset, 0);
        return WindowInsetsCompat.CONSUMED;
    }

    private void initSearchView(){
        final int longAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        searchView = new ReadingSearchView(this);
        searchPanelView = findViewById(IdResources.layoutSearchResults);
        if (searchPanelView != null) {
            searchResultPanel = (ReaderKitSearchResultPanel) searchPanelView.findViewById(IdResources.panelSearchResults);
            if (searchResultPanel != null) {
                searchResultPanel.setSearchResultActionListener(new ReaderKitSearchResultPanel.SearchResultActionListener() {
                    @Override
                    public void onSearchCancelled() {
                        if (ReaderKitActivity.getSearchFeature(ReaderKitActivity.this) == null) {
                            return;
                        }
                        ReaderKitActivity.getSearchFeature(ReaderKitActivity.this).cancelSearch();
                        if (ReaderKitActivity.getSearchResultPanel(ReaderKitActivity.this) != null) {
                            // in case onEndOfSearchResults is not called
                            ReaderKitActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread because this callback may arrive off
                                    // it; passing 0 closes the panel with no hits even when the
                                    // search engine never reports its end.
                                    ReaderKitActivity.getSearchResultPanel(ReaderKitActivity.this).completeSearching(0);
                                }
                            });
                        }
                    }

                    @Override
                    public boolean onSearchStart(String keyword, int direction, int matchCase, int wholeWords, String range){
                        if (ReaderKitActivity.getSearchFeature(ReaderKitActivity.this) == null) {
                            return false;
                        }
                        int result = ReaderKitActivity.getSearchFeature(ReaderKitActivity.this).search(keyword, direction, matchCase, wholeWords, range);
                        // A result of 2 from search() means search is unavailable here: a toast is
                        // shown and false is returned so the panel does not enter its searching
                        // state.
                        if (result == 2) {
                            ReaderKitActivity.callShowToast(ReaderKitActivity.this, ReaderKitActivity.this.getString(ResourceStrings.search_not_available), Toast.LENGTH_SHORT);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onSelectedSearchResult(String cfi) {
                        ReaderKitActivity.callJumpToCfi(ReaderKitActivity.this, cfi);
                        ReaderKitActivity.callUpdateScreen(ReaderKitActivity.this, StatusEnum.Reading);
                    }

                    @Override
                    public void onShowHighlight(IEpubSearchResult[] results, boolean doNotify) {
                        // The renderer is handed the results only when doNotify is set, but the
                        // local copy in searchResults is always replaced, even when the renderer
                        // is not told.
                        if (doNotify && getEpubReader2() != null) {
                            // prepare the search result data to request the renderer to show the highlight
                            getEpubReader2().setSearchResult(results);
                        }
                        ReaderKitActivity.setSearchResults(ReaderKitActivity.this, results);
                    }

                    @Override
                    public void onShowToast(String message) {
                        ReaderKitActivity.callShowToast(ReaderKitActivity.this, message, Toast.LENGTH_SHORT);
                    }

                });
            }
        }
        fadeInAnimation2 = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation2.setDuration(longAnimTime);
        fadeInAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible, hidden, then made visible again within one start
                // callback, so it ends VISIBLE while the fade runs from alpha 0.
                if(ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this) != null) {
                    ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this).setVisibility(View.VISIBLE);//set end location
                    ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this).setVisibility(View.GONE);//run the animation, but show nothing
                    ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this).setVisibility(View.VISIBLE);//restore to our desired state ("End" location)
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        fadeOutAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation2.setDuration(longAnimTime);
        fadeOutAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out only changes alpha, so the panel is set to GONE once it ends;
                // otherwise it would stay in the layout, transparent.
                if(ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this) != null) {
                    ReaderKitActivity.getSettingPanelView(ReaderKitActivity.this).setVisibility(View.GONE);
                }
            }
        });

        // searchResultPanel is read here outside the null checks above, so this line needs both
        // layoutSearchResults and panelSearchResults in the layout.
        searchResultPanel.adjustViewSize(this);
    }

    private void initTextSelection() {
        readingMenuView = (View) findViewById(IdResources.layoutTextSelectionPanel);
        textSelectionBar = (ReaderKitTextSelectionBar)(findViewById(IdResources.panelTextSelection));
        TextSelectionHandler textSelectionHandler = new TextSelectionHandler();
        textSelectionBar.setOnSelectionBarPressedListener(textSelectionHandler);
        hideTextSelectionBar();
    }

    private void invisibleOrientationIconImage(){
        orientationIconImage.setVisibility(View.GONE);
    }

    private void invisibleOrientationIconLayout(){
        if(orientationIconLayout != null){
            orientationIconLayout.setVisibility(View.GONE);
        }
    }

    private boolean isMediaPlaying() {
        String status = getMediaStatusData();
        // This is a plain substring test on the status text, with no JSON parsing. It matches only
        // the exact form "playing":true with no spaces, and a null or empty status counts as not
        // playing.
        return (!TextUtils.isEmpty(status) && status.contains("\"playing\":true"));
    }

    private boolean isMovieViewVisible() {
        View videoPlayer = findViewById(IdResources.video_view);
        return (videoPlayer != null && videoPlayer.getVisibility() == View.VISIBLE);
    }

    static void setLoadingImage(ReaderKitActivity lis, Bitmap bitmap) {
            lis.loadingImage = bitmap;
    }

    private void jumpToCfi(String cfi){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToCfi(cfi);
        }
    }

    private void jumpToPage(int pageNo){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToPage(pageNo);
        }
    }

    private void jumpToUrl(String url){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToUrl(url);
        }
    }

    static void setNextBookAid(ReaderKitActivity lis, String value) {
            lis.nextBookAid = value;
    }
    private void keepTurnOn() {
        if (keepTurnOnModule == null) {
            keepTurnOnModule = KeepTurnOnModule.newInstance(this);
        }

        keepTurnOnModule.keepTurnOn();
    }

    static void setNextBookId(ReaderKitActivity lis, String value) {
            lis.nextBookId = value;
    }
    private void onDownloadConfirmed(final Book book, final DialogInterface dialog, int which) {
        dialog.dismiss();
        doDownload(book);
    }

    private void onDownloadDismissed(final Book book, final DialogInterface dialog) {
        dialog.dismiss();
        doDownload(book);
    }

    /**
     * This method and overlayDelayedExecution are synchronized and test bookLoaded first, so once
     * the book has loaded a pending delayed call does nothing.
     */
    private synchronized void loadingDialogDelayedExecution() {
        if(bookLoaded){
            LogAdapter.verbose(logTag, "[skip] loadingDialogDelayedExecution");
            return;
        }
        LogAdapter.verbose(logTag, "loadingDialogDelayedExecution");

        // loadingState 0 shows the loading fragment and 1 removes it; any other value does
        // nothing. It is reset to -1 afterwards, so each pending request runs at most once.
        switch (loadingState) {
            case 0:
                replaceLoadingFragment();
                break;
            case 1:
                removeLoadingFragment();
                break;
        }
        loadingState = -1;
    }

    static void setNextPaidContentAid(ReaderKitActivity lis, String value) {
            lis.nextPaidContentAid = value;
    }

    static void setLoadingState(ReaderKitActivity lis, int value) {
            lis.loadingState = value;
    }
    static void setPrevPaidContentAid(ReaderKitActivity lis, String value) {
            lis.prevPaidContentAid = value;
    }
    /**
     * A tap switches between Reading and ReadingMenu. In Setting or Search it returns to Reading.
     * In TextSelection it only clears the selection and hides the bar, and status is not changed
     * here. With None it does nothing.
     */
    private void onTapScreen() {
        if (status == StatusEnum.Reading) {
            updateScreen(StatusEnum.ReadingMenu);
        } else if (status == StatusEnum.ReadingMenu) {
            updateScreen(StatusEnum.Reading);
        } else if (status == StatusEnum.TextSelection) {
            // hide context menu on tap screen
            if(getEpubReader2() != null) {
                getEpubReader2().clearSelection();
            }
            hideTextSelectionBar();
        } else if (status == StatusEnum.Setting) {
            updateScreen(StatusEnum.Reading);
        } else if (status == StatusEnum.Search) {
            updateScreen(StatusEnum.Reading);
        }
    }

    private void openViewer(int viewType) {
        final String cfi = getLastReadingPosition();
        Fragment fragment;
        // viewType 1, or any webtoon content, opens the SvFragment viewer. Only that path applies
        // the stored brightness here. Both viewers open at the last reading position.
        if (viewType == 1 || isWebtoonContent()) {
            fragment = SvFragment.newInstance(this, bookPath, cfi);
            updateBrightness(ReaderKitSettingUtil.getScreenBrightness(), ReaderKitSettingUtil.useSystemScreenSetting());
        } else {
            fragment = EpubReaderFragment.newInstance(bookPath, cfi);
            ((EpubReaderFragment) fragment).setJumpEffect(true);
        }
        if (fragment != null) {
            getSupportFragmentManager().p()
                    .q(IdResources.reading_view, fragment)
                    .i();
        }
    }

    private synchronized void overlayDelayedExecution() {
        if(bookLoaded){
            LogAdapter.verbose(logTag, "[skip] overlayDelayedExecution");
            return;
        }
        LogAdapter.verbose(logTag, "overlayDelayedExecution");

        // lastPageIndex picks the overlay action: 2 and 3 call showOverlayUx with false and true,
        // and 4 calls toggleOverlayUx(false). It is reset to -1 so the action is not repeated.
        switch (lastPageIndex) {
            case 2:
                showOverlayUx(false);
                break;
            case 3:
                showOverlayUx(true);
                break;
            case 4:
                toggleOverlayUx(false);
                break;
        }
        lastPageIndex = -1;
    }

    static void setPrevBookAid(ReaderKitActivity lis, String value) {
            lis.prevBookAid = value;
    }

    private boolean pushEnterKey() {
        if (status == StatusEnum.Search) {
            startSearch();
            return true;
        }
        return false;
    }

    static void setPrevBookId(ReaderKitActivity lis, String value) {
            lis.prevBookId = value;
    }

    static void setSearchResults(ReaderKitActivity lis, IEpubSearchResult[] value) {
            lis.searchResults = value;
    }

    /**
     * The order of lookups matters. First comes the next book in the series, then the book for
     * nextPaidContentAid. If neither exists, it tries the details page by aid, then by id, and
     * last a toast. nextPaidContentAid, nextBookAid and nextBookId are read with isEmpty(), so
     * they must not be null.
     */
    private ReadNextResult readNext(){
        ReadNextResult nextBookResult = ReadNextResult.Ok;
        Book nextBook = book.getNextBookInSeries();

        if (nextBook == null && !nextPaidContentAid.isEmpty()) {
            LogAdapter.verbose(logTag, "No next book in series is found in entitlement. (mNextPaidContentAid= " + nextPaidContentAid + ")");
            // try to find the next book in the related series
            nextBook = BookDbOperation.getInstance().getBookByAid(nextPaidContentAid);
            if (nextBook != null) {
                LogAdapter.verbose(logTag, "Next book in related series is found in entitlement. (contentid= " + nextBook.getBookid() + ")");
            }
        }

        if(nextBook == null){
            ArrayList<Book> seriesBooks = book.getSeriesBooks();

            if (!nextBookAid.isEmpty()) {
                launchReadNextOrPrevDetailsWithAidResId(nextBookAid, ResourceStrings.STR_NEXT_BOOK);
                nextBookResult = ReadNextResult.ShowNextBookInfo;
            }
            else if (!nextBookId.isEmpty()) {
                launchReadNextOrPrevDetails(nextBookId, true);
                nextBookResult = ReadNextResult.ShowNextBookInfo;
            }
            // Nothing found. Display toast
            else if(seriesBooks.isEmpty()) {
                showToast(getString(ResourceStrings.STR_MSG_NO_READNEXT), Toast.LENGTH_LONG);
                nextBookResult = ReadNextResult.NoBooksFound;
            }
            else{
                showToast(getString(ResourceStrings.STR_MSG_LAST_BOOK), Toast.LENGTH_LONG);
                nextBookResult = ReadNextResult.LastBook;
            }
        }
        else{
            if(nextBook.isDownloaded() == false){
                nextBookResult = ReadNextResult.NeedToDownload;
                showBookDownloadDialog(getString(ResourceStrings.STR_DOWNLOAD_NEXT), nextBook);
            }
            else{
                // The next book starts from its beginning, not from an old saved position. The
                // activity then closes with code 15, and the path goes back through the result
                // intent.
                nextBook.resetCurrentPos();

                Intent intent = new Intent();
                intent.putExtra("bookPath", nextBook.getAbsolutePath(this));
                cleanupAndClose(15, intent);
            }
        }

        return nextBookResult;
    }

    /**
     * This mirrors readNext but reports no result. The previous book keeps its saved position and
     * the activity closes with code 16. prevBookAid and prevBookId must not be null.
     */
    private void readPrev() {
        Book prevBook = book.getPrevBookInSeries();
        if(prevBook == null){
            ArrayList<Book> seriesBooks = book.getSeriesBooks();
            if (!prevBookAid.isEmpty()) {
                launchReadNextOrPrevDetailsWithAidResId(prevBookAid, ResourceStrings.STR_PREV_BOOK);
            }
            else if (!prevBookId.isEmpty()) {
                launchReadNextOrPrevDetails(prevBookId, false);
            } else if(seriesBooks.isEmpty()) {
                showToast(getString(ResourceStrings.STR_MSG_NO_READPREV), Toast.LENGTH_LONG);
            }
            else{
                showToast(getString(ResourceStrings.STR_MSG_HEAD_BOOK), Toast.LENGTH_LONG);
            }
        }
        else{
            if(prevBook.isDownloaded() == false){
                showBookDownloadDialog(getString(ResourceStrings.STR_DOWNLOAD_PREV), prevBook);
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("bookPath", prevBook.getAbsolutePath(ClientConfigMgr.getAppContext()));
                cleanupAndClose(16, intent);
            }
        }
    }

    private void removeHighlight() {
        if(getEpubReader2() != null) {
            getEpubReader2().unsetHighlight();
        }
    }

    private synchronized void removeLoadingFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdResources.loading_view);
        // The instanceof check removes only a LoadingFragment, so some other fragment held in
        // loading_view is left alone.
        if(fragment instanceof LoadingFragment) {
            getSupportFragmentManager().p().p(fragment).i();
        }
    }

    private synchronized void replaceLoadingFragment() {
        // A new loading fragment is added only when the container is empty, so repeated calls do
        // not stack fragments.
        if(getSupportFragmentManager().findFragmentById(IdResources.loading_view) == null) {
            LoadingFragment fragment = LoadingFragment.newInstance(getString(ResourceStrings.loading), loadingFlag);
            getSupportFragmentManager().p()
                    .q(IdResources.loading_view, fragment)
                    .i();
        }
    }

    /**
     * Any existing search feature is ended before a new one is requested, so two searches never
     * run on the renderer at once. With no renderer, nothing happens.
     */
    private void requestSearchFeature() {
        if (getEpubReader2() != null) {
            if (searchFeature != null) {
                getEpubReader2().terminateSearchOperation(searchFeature);
            }
            getEpubReader2().requestSearchFeature(this);
        }
    }

    /**
     * Each call toggles the player between 0° and ±90°. When rotating, width and height are
     * swapped to the decor view's size so the turned player fills the screen. The sign depends on
     * the current orientation: +90 in portrait, -90 otherwise. This needs video_view to be in the
     * layout.
     */
    private void rotatePlayerView(View v) {
        View player = (View) findViewById(IdResources.video_view);
        ViewGroup.LayoutParams playerParam = player.getLayoutParams();
        int viewWidth = getWindow().getDecorView().getWidth();
        int viewHeight = getWindow().getDecorView().getHeight();
        if (player.getRotation() == 0) {
            v.setSelected(true);
            playerParam.height = viewWidth;
            playerParam.width = viewHeight;
            player.setLayoutParams(playerParam);
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                player.setRotation(90);
            } else {
                player.setRotation(-90);
            }
        } else {
            v.setSelected(false);
            playerParam.height = viewHeight;
            playerParam.width = viewWidth;
            player.setLayoutParams(playerParam);
            player.setRotation(0);
        }
    }

    static void setSelectedText(ReaderKitActivity lis, String value) {
            lis.selectedText = value;
    }

    private void searchBook() {
        // A selection made only of Unicode whitespace counts as empty, so it cannot start a
        // search.
        if(selectedText == null || StringUtils.trimUnicodeWhitespace(selectedText).length() <= 0)
        {
            showToast(getString(ResourceStrings.STR_SELECT_TEXT_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
            return;
        }
        if(searchView != null) {
            searchView.setQuery(selectedText);
        }
        // The query is placed in the search view even without a renderer. The Search screen is
        // only opened, and the event logged, when a renderer exists.
        if (getEpubReader2() != null) {
            if (analytics != null) {
                Bundle param = new Bundle();
                param.putString("source", "viewer_selectedtext");
                param.putString("contentId", book.getBookid());
                analytics.logEvent("search_text", param);
                LogAdapter.verbose(logTag, "FA event: search_text ("
                                + "source=" + param.getString("source") +")" );
            }
            getEpubReader2().clearSelection();
            setupNormalToolBar();
            updateScreen(StatusEnum.Search);
        }
    }

    private void searchGoogle() {
        if(getEpubReader2() != null) {
            getEpubReader2().clearSelection();
        }
        // The text is passed through cleanForExternal before it goes to another app. If no app
        // handles web search, a toast is shown, but the analytics event is still logged.
        if (selectedText != null && StringUtils.trimUnicodeWhitespace(selectedText).length() > 0) {
            String sanitizedText = StringUtils.cleanForExternal(ReadingEnums.DocumentType.EPUB, selectedText);
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, sanitizedText);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(ResourceStrings.STR_SELECT_TEXT_NO_SEARCH_APP), Toast.LENGTH_SHORT);
            }
            if (analytics != null) {
                Bundle param = new Bundle();
                param.putString("source", "viewer_selectedtext");
                param.putString("contentId", book.getBookid());
                analytics.logEvent("search_web", param);
                LogAdapter.verbose(logTag, "FA event: search_web ("
                        + "source=" + param.getString("source") +")");
            }
        }else {
            showToast(getString(ResourceStrings.STR_SELECT_TEXT_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
        }
    }

    private boolean setBookObject() {
        // Excluded paths never get a Book record. A path that is not in the db is registered as a
        // newly downloaded book, using the part after the last '/' as its title, and then read
        // back again.
        if (!TextUtils.isEmpty(bookPath) && !BookPathUtils.isExcludedPath(bookPath)) {
            // get book information from db
            book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
            if (book == null) {
                int pos = bookPath.lastIndexOf('/');
                // For example, "/sdcard/Books/a.epub" gives "a.epub", and a path with no '/' is
                // used whole.
                String title = (pos < 0) ? bookPath: bookPath.substring(pos + 1);

                // book is created and stored in db
                BookDownloader2.onBookDownloadComplete(ClientConfigMgr.getAppContext(), title, bookPath, true, null);

                // get book
                book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
            }
        }
        // Returns false when the path is empty or excluded, or when the book still cannot be found
        // after it was registered.
        return (book != null);
    }
}
