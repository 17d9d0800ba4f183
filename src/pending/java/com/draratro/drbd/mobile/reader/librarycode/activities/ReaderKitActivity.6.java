package com.draratro.drbd.mobile.reader.librarycode.activities;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.EpubReaderFragment;
import com.draratro.drbd.epubreader2.IDebugMonitor;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IMessageView;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.sview.SvFragment;
import com.draratro.drbd.epubreader2.sview2.Sv2Fragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ScreenOrientationEnum;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.android.util.LogAdapter;

import resources.IdResources;
import resources.ResourceDrawables;
import resources.ResourceStrings;
import resources.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity
        implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {
    private static final String logTag;

    private long startTime;
    private String bookPath;
    private String lastPosition;
    private ReaderApp readerApp;
    int pageSyncState;
    private int contentType;

    private View orientationIconLayout;
    private ImageView orientationIconImage;
    private Toolbar toolbar;

    private SystemUIController systemUiController;

    private ReadingSearchView searchView;
    private ReaderKitSearchResultPanel searchResultPanel;

    private MessageHandler messageHandler;

    private boolean pageRestoreNeeded;

    private Toast toast;

    private IEpubPageInfo pageInfo;
    private MenuItem hideableMenuItem9;

    private int currentPage;
    private int lastOrientation;

    private Bitmap loadingImage;

    private int lastPosition2;

    private int totalPageCount;
    private Book book;
    private MenuItem downloadItem;
    private boolean loadingFlag;
    private boolean isSelectionBarVisible;
    private int initialOrientation;
    private boolean endOfPublicationShown;

    private boolean pageJumpObserved;
    private StatusEnum status;

    private static class KeyCodeStatus {
        static int keyCode;

        static void setKeyCode(int keyCode) {
            KeyCodeStatus.keyCode = keyCode;
        }
    }

    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search
    }

    private enum UtilityState {
        READING_MENU,
        SETTING_PANEL,
        FAKE_TOUCH
    }

    /**
     * Drops exactly one trailing 0x00 byte, if present. Null stays null, and an empty array comes
     * back as the same instance. Example: {0x41, 0x42, 0x00} becomes {0x41, 0x42}, while {0x41,
     * 0x00, 0x00} keeps one zero.
     */
    private byte[] stripNullTerminator(byte[] position) {
        if (position == null) {
            return null;
        } else if (position.length == 0) {
            return position;
        } else if (position[position.length - 1] != 0x00) {
            return position;
        } else {
            byte[] temp = new byte[position.length - 1];
            System.arraycopy(position, 0, temp, 0, temp.length);
            return temp;
        }
    }

    private void updateBrightness(final float brightness, boolean isSystem) {
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A screenBrightness of -1 tells the window to follow the system brightness. Otherwise the
        // given value is used as the window override.
        layoutParams.screenBrightness = isSystem ? -1F : brightness;
        getWindow().setAttributes(layoutParams);
    }

    private void updateEndOfPublicationVisibility(boolean isPageDownFlick) {
        if (book == null) {
            return;
        }
        final String action = book.getAccrual_method();
        boolean isPurchase = ("purchase".equals(action) || "sample".equals(action));
        // For webtoon content, the end screen is driven by the flick direction instead of the page
        // position. That is because isLastPage is not consulted in that mode.
        boolean flag1 = !isWebtoonContent() ?
                isLastPage() :
                isPageDownFlick;

        // The end screen shows only for "purchase" or "sample" accrual methods, and only while no
        // media is playing. Any other combination hides it.
        if (flag1 && isPurchase && !isMediaPlaying()) {
            // Showing and saving happen only on the first transition into the end state. This
            // keeps repeated calls from saving the position again.
            if (!endOfPublicationShown) {
                showEndOfPublication();
                saveLastReadingPosition(null, lastPosition, null);
            }
        } else {
            hideEndOfPublication();
        }
    }

    private void updateOrientationIconImage() {
        if (orientationIconImage == null) {
            return;
        }
        ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getOrientationSetting();
        // A currentPage value of 1 or 2 overrides the orientation setting and forces the locked
        // landscape or locked portrait icon.
        if (currentPage == 1) {
            orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_locked_l_dark);
        } else if (currentPage == 2) {
            orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_locked_p_dark);
        } else if (orientation == ScreenOrientationEnum.LandscapeReverse || orientation == ScreenOrientationEnum.Landscape) {
            orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_locked_l_dark);
        } else if (orientation == ScreenOrientationEnum.PortraitReverse || orientation == ScreenOrientationEnum.Portrait) {
            orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_locked_p_dark);
        } else {
            ScreenOrientationEnum deviceOrientation = ReaderKitOrientationUtil.getScreenOrientation(this);
            if (deviceOrientation == ScreenOrientationEnum.LandscapeReverse || deviceOrientation == ScreenOrientationEnum.Landscape) {
                orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_unlocked_l_dark);
            } else if (deviceOrientation == ScreenOrientationEnum.PortraitReverse || deviceOrientation == ScreenOrientationEnum.Portrait) {
                orientationIconImage.setImageResource(ResourceDrawables.cm_ic_lock_unlocked_p_dark);
            }
        }
    }

    private void updateScreen(StatusEnum target) {
        // This check comes before the status comparison, so a Setting request made while the
        // selection bar is visible is dropped without changing status.
        if (isSelectionBarVisible && target == StatusEnum.Setting) {
            LogAdapter.verbose(logTag, "do not show setting screen during page loading");
            return;
        }
        if (status == target) {
            return;
        }
        // The search view is hidden before status changes, because the comparison needs the old
        // status.
        if (status == StatusEnum.Search) {
            hideSearchView();
        }
        status = target;
        if (status == StatusEnum.Reading || status == StatusEnum.TextSelection) {
            hideReadingMenu();
            hideUtilityFragment();
        } else if (status == StatusEnum.ReadingMenu) {
            showReadingMenu();
            showUtilityFragment(UtilityState.READING_MENU);
        } else if (status == StatusEnum.Setting) {
            hideReadingMenu();
            showUtilityFragment(UtilityState.SETTING_PANEL);
        } else if (status == StatusEnum.Search) {
            hideReadingMenu();
            showSearchBar();
        }
    }

    private void visibleOrientationIconImage() {
        if (orientationIconLayout != null && status != StatusEnum.Search) {
            // This checks orientationIconLayout for null but then uses orientationIconImage. Both
            // must be set together for this to be safe.
            orientationIconImage.setVisibility(View.VISIBLE);
        }
    }

    private void visibleOrientationIconLayout() {
        if (orientationIconLayout != null && status != StatusEnum.Search) {
            orientationIconLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (status == StatusEnum.Reading) {
            // Volume up, D-pad up, and the orientation-dependent left/right key all map to
            // "previous page". With lastOrientation 1, DPAD_RIGHT goes back; with lastOrientation
            // 0, DPAD_LEFT goes back.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || (lastOrientation == 1
                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (lastOrientation == 0
                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                // Only ACTION_UP turns a page or changes volume. The DOWN event is still consumed
                // below, so the system volume UI never sees these keys while reading.
                if (action == KeyEvent.ACTION_UP) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getTurnByVolumeKey()
                            && !isMovieViewVisible()) {
                        if (getEpubReader2() != null) {
                            getEpubReader2().prevPage();
                        }
                    } else {
                        if (readerApp != null) {
                            readerApp.setVolume(true);
                        }
                    }
                }
                return true; // consumed
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || (lastOrientation == 0
                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (lastOrientation == 1
                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (action == KeyEvent.ACTION_UP) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getTurnByVolumeKey()
                            && !isMovieViewVisible()) {
                        if (getEpubReader2() != null) {
                            getEpubReader2().nextPage();
                        }
                    } else {
                        if (readerApp != null) {
                            readerApp.setVolume(false);
                        }
                    }
                }
                return true; // consumed
            }
        } else if (status == StatusEnum.Setting) {
            // In the Setting state every key is consumed. Only BACK on release dismisses the
            // settings fragment, if it is present.
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(IdResources.utility_view);
                    if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment) fragment).dismiss();
                    }
                }
            }
            return true;
        }

        if (action == KeyEvent.ACTION_DOWN) {
            // Records the key code of the last press so other code can see which key is down. It
            // is reset to 0 when BACK is released.
            KeyCodeStatus.setKeyCode(keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The BACK and ENTER down events are swallowed so that the action runs once, on
            // release.
            if (action != KeyEvent.ACTION_UP) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyCodeStatus.setKeyCode(0);
                return pushBackKey();
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action != KeyEvent.ACTION_UP) {
                return true;
            }
            // If pushEnterKey declines, the release event continues to the default dispatch.
            if (pushEnterKey()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            keepTurnOn();
            invisibleOrientationIconLayout();
        }

        if (status == StatusEnum.Search) {
            // Tapping outside the search bar leaves Search mode, but only while no results panel
            // is visible and the page transition setting is 2.
            if (searchResultPanel.getVisibility() != View.VISIBLE) {
                Rect toolBarRect = new Rect();
                // getHitRect gives the view's bounds in its parent's coordinates. The test
                // therefore assumes the search view's parent lines up with the window, because ev
                // coordinates are window-relative.
                searchView.getHitRect(toolBarRect);

                int x = (int) (ev.getX());
                int y = (int) (ev.getY());

                if (!toolBarRect.contains(x, y)) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getPageTransition() == 2) {
                        updateScreen(StatusEnum.Reading);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getActiveTime() {
        // Returns whole seconds since startTime, or 0 when the timer was never started. Example: a
        // 125400 ms difference gives 125.
        return startTime == 0 ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public Book getBook() {
        return book;
    }

    @Override
    public String getContentId() {
        return book != null ? book.getBookid() : null;
    }

    @Override
    public IEpubPageInfo getCurrentPageInfo() {
        return pageInfo;
    }

    @Override
    public IDebugMonitor getDebugMonitor() {
        return null;
    }

    @Override
    public IEpubReader2 getEpubReader2() {
        Fragment f = getSupportFragmentManager().findFragmentById(IdResources.reading_view);
        // Returns null while no reader fragment is attached or while the attached fragment does
        // not implement IEpubReader2.
        return f instanceof IEpubReader2 ? ((IEpubReader2) f) : null;
    }

    @Override
    public String getLastImagePath() {
        if (book == null) {
            return null;
        }
        ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getScreenOrientation(this);
        byte[] lastImageBinary;
        // The landscape and portrait last images are stored separately, and the choice follows the
        // current screen orientation.
        if (orientation == ScreenOrientationEnum.Landscape || orientation == ScreenOrientationEnum.LandscapeReverse) {
            lastImageBinary = book.getLastImagePath_l();
        } else {
            lastImageBinary = book.getLastImagePath_p();
        }
        return lastImageBinary != null ? getPositionString(lastImageBinary) : null;
    }

    @Override
    public String getLastReadingPosition() {
        if (book == null) return null;

        byte[] lastPosition = book.getCurrent_pos();
        return lastPosition != null ? getPositionString(lastPosition) : null;
    }

    @Override
    public Bitmap getLoadingImage() {
        return loadingImage;
    }

    @Override
    public String getMediaStatusData() {
        if (book == null) return null;
        byte[] mediaStatus = book.getMediaStatus();
        return mediaStatus != null ? getPositionString(mediaStatus) : null;
    }

    @Override
    public IMessageView getMessageView() {
        return null;
    }

    /**
     * Thumbnails are cached as JPEG files named "<book base name>_tb_<page>.jpeg" in the private
     * "imageDir" directory. Example: "/x/abc.epub" with page 3 gives "abc_tb_3.jpeg".
     */
    public Bitmap getPageThumbnail(int page, float scale) {
        // Use disk cache
        Bitmap result = null;
        {
            // Get base filename
            File file = new File(bookPath);
            String filename = file.getName(); // With suffix
            // Get rid of suffix if needed
            int dotIndex = filename.lastIndexOf('.');
            // A dot at index 0, as in a hidden-file name, is kept so the base name is not emptied.
            if (dotIndex > 0) {
                filename = filename.substring(0, dotIndex);
            }

            // A page of -1 means the current page. If pageInfo is null, -1 stays and becomes part
            // of the file name.
            if (page == -1) {
                if (pageInfo != null) {
                    page = pageInfo.getCurrentPageNumber();
                }
            }

            File directory = new ContextWrapper(getApplicationContext())
                    .getDir("imageDir", Context.MODE_PRIVATE);
            filename += "_tb_" + page + ".jpeg";
            File thumnailFile = new File(directory, filename);
            // An existing cache file is returned as decoded. A decode failure returns null and
            // does not regenerate the thumbnail.
            if (thumnailFile.exists()) {
                // If the file exists, read data
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(thumnailFile);
                    result = BitmapFactory.decodeStream(fis);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (fis != null)
                            fis.close();
                    } catch (IOException ex) {
                        // No handling.
                    }
                }
                return result;
            } else {
                // Generate thumbnail image
                Fragment f = getSupportFragmentManager().findFragmentById(IdResources.reading_view);
                IEpubReader2 reader = null;
                // Only these three reader fragment types can produce thumbnails. Any other
                // fragment yields null.
                if (f instanceof EpubReaderFragment) {
                    reader = (IEpubReader2) f;
                } else if (f instanceof SvFragment) {
                    reader = (IEpubReader2) f;
                } else if (f instanceof Sv2Fragment) {
                    reader = (IEpubReader2) f;
                } else {
                    // Nothing to do.
                    return null;
                }

                // Without a laid-out view there is no size to scale, so no thumbnail is made.
                if (f.getView() == null) {
                    return null;
                }
                // The thumbnail size is the reader view size times scale. Example: 1600×1000 at
                // scale 0.25 gives 400×250.
                int measuredHeight = (int) (f.getView().getHeight() * scale);
                int measuredWidth = (int) (f.getView().getWidth() * scale);
                // The reader takes a zero-based page index, while the page value here is
                // one-based.
                result = reader.getThumbnailImage(page - 1, measuredHeight,
                        measuredWidth);
                if (result != null) {
                    // Write to File.
                    FileOutputStream fos = null;
                    try {
                        // Overwrites any earlier file. A write failure is logged, and the
                        // generated bitmap is still returned.
                        fos = new FileOutputStream(thumnailFile, false);
                        result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException ex) {
                            // No handling.
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int getTotalPageCounts() {
        return totalPageCount;
    }

    public void hideReadingMenu() {
        if (searchView != null) {
            searchView.hideIME();
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if (systemUiController != null) {
            systemUiController.hideSystemBars(true);
        }
        visibleOrientationIconImage();
    }

    @Override
    public boolean isFixedContent() {
        return contentType == 1;
    }

    @Override
    public boolean isGeneralViewer() {
        return pageSyncState == 0;
    }

    public boolean isLastPage() {
        // Returns false whenever page info is not yet available.
        if (getSupportFragmentManager() != null) {
            IEpubPageInfo pageInfo = getCurrentPageInfo();

            if (pageInfo != null) {
                return pageInfo.isLastPage();
            }
        }

        return false;
    }

    public boolean isOverScrollingAllowed() {
        if (book == null) {
            return false;
        }
        final String action = book.getAccrual_method();
        boolean isPurchase = ("purchase".equals(action) || "sample".equals(action));

        return isPurchase && !isMediaPlaying();
    }

    public boolean isPageJumpObserved() {
        return pageJumpObserved;
    }

    @Override
    public boolean isTimeLimitedContent() {
        // Assumes book is non-null. Calling this before a book is set throws.
        return !TextUtils.isEmpty(book.getReadingPeriod_end());
    }

    @Override
    public boolean isWebtoonContent() {
        // The webtoon flag is backed by pageRestoreNeeded, so both mean the same state.
        return pageRestoreNeeded;
    }

    public void launchReadNextOrPrevDetails(String readingEndBannerUrl, boolean isReadNextBook) {
        if (!Network.isNetworkConnected(this)) {
            ToastHelper.showToast(this, getString(ResourceStrings.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
            return;
        }

        // Extracts the ID between "/item/" and "?utm_source". Example:
        // ".../item/ABC123?utm_source=x" gives "ABC123". A URL lacking either marker makes
        // substring throw.
        int indexOfStartEmbeddedAidQuery = readingEndBannerUrl.indexOf("/item/");
        int indexOfEndEmbeddedAidQuery = readingEndBannerUrl.indexOf("?utm_source");
        String aid = readingEndBannerUrl.substring(indexOfStartEmbeddedAidQuery + "/item/".length(), indexOfEndEmbeddedAidQuery);

        launchReadNextOrPrevDetailsWithAidResId(aid, isReadNextBook ? ResourceStrings.STR_NEXT_BOOK : ResourceStrings.STR_PREV_BOOK);
    }

    public void launchReadNextOrPrevDetailsWithAidResId(String aid, int aidResId) {
        if (!Network.isNetworkConnected(this)) {
            ToastHelper.showToast(this, getString(ResourceStrings.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
            return;
        }

        if (TextUtils.isEmpty(aid)) {
            return;
        }

        Intent readNextOrReadPrevIntent = new Intent(getApplicationContext(), ReadNextOrReadPrevDetailsActivity.class)
                .putExtra("intentFrom", "ViewerReadNextPrev")
                .putExtra("AID", aid);

        // A positive resource ID marks a next/previous-book launch and is passed as the title.
        // Zero or below is treated as an external link.
        if (aidResId > 0) {
            readNextOrReadPrevIntent.putExtra("TitleTag", aidResId);
            readNextOrReadPrevIntent.putExtra("Source", "viewer_nextprev");
        } else {
            readNextOrReadPrevIntent.putExtra("Source", "viewer_extlink");
        }
        startActivity(readNextOrReadPrevIntent);
    }

}
