package com.draratro.drbd.mobile.reader.librarycode.activities;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.IEpubBookInfo;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.AppMarkupStore;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.CloudSyncErrorHandler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleReadingPositions;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ReadingPositionIF;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.KeepTurnOnModule;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.android.util.LogAdapter;

import utils.KeyboardUtil;
import utils.StringEncoder;
import utils.ThumbnailManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observer;
import java.util.TimeZone;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity,
        IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {
    private static final String logTag;
    private boolean analyticsEnabled;
    private Book book;
    private String bookAuthor;
    private boolean bookInfoShown;
    private String bookPath;
    private boolean bookLoaded;
    private ReaderApp readerApp;
    int pageSyncState;
    private MessageHandler messageHandler;
    private ReaderKitSearchResultPanel searchResultPanel;
    private FirebaseAnalytics analytics;
    private ReadingSearchView searchView;
    private String lastPositionSynced;
    private ActionMenuView actionMenuView;
    private Animation fadeInAnimation2;
    private Animation fadeOutAnimation2;
    private boolean needsLayout;
    private StatusEnum status;
    private boolean inBackground;
    private boolean audioActive;
    private String selectedText;
    private long startTime;
    private IEpubPageInfo pageInfo;
    private String lastPosition;
    private Animation hideAnimation;
    private int lastPageIndex;
    private MenuItem orientationLockItem;
    private MenuItem fifthMenuItem2;
    private int initialOrientation;
    private boolean pageRestoreNeeded;
    private boolean isSelectionBarVisible;
    private boolean pageJumpObserved;
    private KeepTurnOnModule keepTurnOnModule;
    private int lastPosition2;
    private int totalPageCount;

    OrientationListener orientationListener;

    private enum StatusEnum {
        None, Reading, ReadingMenu, TextSelection, Setting, Search
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ReaderKitSearchResultPanel.SearchResultPanelData data = savedInstanceState.getParcelable("SearchResult");
        // A saved panel whose search term is empty is not restored.
        if (data != null && !"".equals(data.searchTerm) && searchResultPanel != null && searchView != null) {
            searchResultPanel.setSearchResultPanelData(data);
            searchView.setQuery(data.searchTerm);
        }
    }

    @Override
    protected void onResume() {
        LogAdapter.verbose(logTag, "onResume");
        super.onResume();
        if (finishIfReadingObjectsIsInvalid()) return;
        keepTurnOn();

        // Orientation lock is forced off in multi-window mode.
        if (null != orientationLockItem && this.isInMultiWindowMode()) {
            orientationLockItem.setChecked(false);
            ReaderKitOrientationUtil.updateScreenOrientationSetting(this, false);
        }

        if (!ReaderKitOrientationUtil.isOrientationLock() || !bookInfoShown) {
            startOrientationIconAnimation();
        }
        bookInfoShown = false;

        if (orientationListener != null) {
            orientationListener.enable();
        }
        showJumpTo(false);
        bookLoaded = false;
        inBackground = false;
        // run pending delayed work, if any
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delayed work runs after the resume finishes, and only for sides whose offset is
                // not -1.
                if (callHasDelayedExecution(ReaderKitActivity.this)) {
                    if (getSelectionStartOffset(ReaderKitActivity.this) != -1) {
                        callLoadingDialogDelayedExecution(ReaderKitActivity.this);
                    }
                    if (getSelectionEndOffset(ReaderKitActivity.this) != -1) {
                        callOverlayDelayedExecution(ReaderKitActivity.this);
                    }
                }
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        showJumpTo(false);
        super.onSaveInstanceState(outState);
        if (searchResultPanel != null) {
            outState.putParcelable("SearchResult", searchResultPanel.getSearchResultPanelData());
        }
    }

    @Override
    public void onSelectHighlight(float x, float y, String text) {
        selectedText = text;
        final PointF point = new PointF();
        point.x = x;
        point.y = y;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callShowTextSelectionBar(ReaderKitActivity.this, point, false);
            }
        });

    }

    @Override
    public void onSelectionChanged(String selectedText) {
        this.selectedText = selectedText;
    }

    @Override
    public void onSelectionEvent(int event, float startX, float startY) {
        if (inBackground) return;
        // Events with an x outside the window width are ignored, as are all events while the
        // activity is in the background.
        if (startX < 0
                || getWindow().getDecorView().getWidth() < startX) return;
        switch (event) {
            // Events 0 and 3 show the selection bar at the touch point once the selected text is
            // known. Events 1 and 2 hide it.
            case 0:
            case 3:
                final PointF point = new PointF();
                point.x = startX;
                point.y = startY;
                getEpubReader2().getSearchKeyword(new IEpubReader2.ISelectedTextLambda() {
                    @Override
                    public void onResult(String text) {
                        setSelectedText(ReaderKitActivity.this, text);
                        callShowTextSelectionBar(ReaderKitActivity.this, point, true);
                    }
                });

                break;
            case 1:
            case 2:
                // In search mode the bar is hidden without changing status, so the search screen
                // stays active.
                if (status == StatusEnum.Search) {
                    hideTextSelectionBarWithoutStatusChange();
                } else {
                    hideTextSelectionBar();
                }
                break;
        }
    }

    @Override
    public void onSetBookInfo(IEpubBookInfo info) {
    }

    @Override
    public void onSetCurrentPageInfo(final IEpubPageInfo info) {
        if (info == null) return;

        // Only pages reported with error code 0 update the position and the UI. Other pages are
        // ignored.
        if (info.getErrorCode() == 0) {
            String pageTop = info.getLowerPageTopCfi();
            //save the last pos
            if (!audioActive && !TextUtils.isEmpty(pageTop)) {
                // The position is saved only when it changes, and never while audio is active, so
                // repeated callbacks for the same page do not write to the database.
                if (!pageTop.equals(this.lastPosition)) {
                    saveLastReadingPositionLocal(pageTop);
                    this.lastPosition = pageTop;
                }
            }

            // This callback may arrive off the UI thread, so view changes are posted to it.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callHideTextSelectionBarWithoutStatusChange(ReaderKitActivity.this);
                    setPageInfo(ReaderKitActivity.this, info);

                    if (!isWebtoonContent())
                        callUpdateEndOfPublicationVisibility(ReaderKitActivity.this, false);
                    clearUsedUrlOf(ReaderKitActivity.this);
                }
            });
        }
    }

    @Override
    public void onSetTotalPageCounts(int totalPageCount) {
        this.totalPageCount = totalPageCount;
        // Thumbnails are generated only for fixed-layout content.
        if (isFixedContent()) {
            ThumbnailManager.getInstance().setTotalPageCount(readerApp, bookPath, totalPageCount, false);
            ThumbnailManager.getInstance().start(this, bookPath, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (book == null) return;
        String extension;
        // Analytics and the initial layout run once per needsLayout. The orientation recorded here
        // is the one later checked by saveCurrentPageScreenImage.
        if (needsLayout) {
            if (analyticsEnabled) {
                // This assumes bookPath contains a '.', because lastIndexOf would return -1 and
                // substring would throw.
                extension = bookPath.substring(bookPath.lastIndexOf('.'));
                if (analytics != null) {

                    Bundle params = new Bundle();
                    if (isFixedContent()) {
                        if (isWebtoonContent()) {
                            params.putString("type", "fixed_webtoon" + extension);
                        } else {
                            params.putString("type", "fixed_" + extension);
                        }
                    } else {
                        params.putString("type", "reflow_" + extension);
                    }
                    params.putString("contentPath", bookPath);
                    params.putString("contentId", book.getBookid());
                    // pageSyncState 0 is reported as the general viewer, and any other value as
                    // the simple viewer.
                    params.putString("viewerMode", pageSyncState == 0 ? "General viewer" : "Simple viewer");
                    // A book with a reading-period end is reported as limited-time.
                    String contentPlayType = TextUtils.isEmpty(book.getReadingPeriod_end()) ? "Regular" : "LimitedTime";
                    params.putString("contentPlayType", contentPlayType);
                    analytics.logEvent("open_book", params);
                    LogAdapter.verbose(logTag, "FA event: open_book: " + params);
                }
            }

            setLayout();
            updateScreen(StatusEnum.Reading);
            needsLayout = false;

            Configuration configuration = getResources().getConfiguration();
            if (null != configuration) {
                initialOrientation = configuration.orientation;
            }

            lastPosition2 = 3;
        }

        // The markup-store callback is registered in onStart and cleared in onStop, so it is set
        // only while the activity is visible.
        if (getApplicationContext() instanceof ReaderApp) {
            ReaderApp readerApp = (ReaderApp) getApplicationContext();
            AppMarkupStore store = readerApp.getAppMarkupStore();
            if (null != store) {
                // register the AppMarkupStore listener
                store.setAppMarkupStoreCallback(this);
            }
        }
    }

    @Override
    public void onStop() {
        FirebaseCrashlytics.getInstance().log("close_book (" + bookPath + ")");

        super.onStop();
        // The keep-screen-on module is released on stop. onResume sets it up again.
        if (null != keepTurnOnModule) {
            keepTurnOnModule.close();
            keepTurnOnModule = null;
        }

        if (getApplicationContext() instanceof ReaderApp) {
            ReaderApp readerApp = (ReaderApp) getApplicationContext();
            AppMarkupStore store = readerApp.getAppMarkupStore();
            if (null != store) {
                // unregister the AppMarkupStore listener
                store.setAppMarkupStoreCallback(null);
            }
        }
    }

    @Override
    public void onTerminated(ISearchFeature searchFeature) {
        if (null != searchResultPanel) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update the search progress bar
                    getSearchResultPanel(ReaderKitActivity.this).completeSearching(0);
                }
            });
        }
    }

    @Override
    public void onToggleOverlayUx(int type) {
        // After loading, the type only records which tab to return to. Before loading, it toggles
        // or shows the overlay.
        if (bookLoaded) {
            //remember the last selected tab
            switch (type) {
                case 0:
                    lastPageIndex = 4;
                    break;
                case 1:
                    lastPageIndex = 2;
                    break;
                case 2:
                    lastPageIndex = 3;
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    toggleOverlayUx(false);
                    break;
                case 1:
                    showOverlayUx(false);
                    break;
                case 2:
                    showOverlayUx(true);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        inBackground = true;
    }

    public void processNetworkLocation(final HandleReadingPositions.NetworkLocationUpdate networkLocation) {

        if (ClientConfigMgr.loggedIn() && null != networkLocation.getNetworkLocation()) {
            // check if it is same location
            byte[] nl = networkLocation.getNetworkLocation();
            // The dialog is shown only when the network position differs from the stored one.
            // Reading the current position dereferences book, so book must be set before this
            // call.
            if (!byteArraysMatch(nl, book.getCurrent_pos())) {
                //just use a message dialogue to show the networkLocation
                if (null != messageHandler) {
                    messageHandler.post(new Runnable() {
                        public void run() {
                            try {
                                final int m_ONE = 1;
                                final int m_TWELVE = 12;
                                final int m_MONTH = 2;
                                final int m_DATE = 5;
                                final int m_AM_PM = 9;
                                final int m_AM = 0;
                                final int m_VAL_TEN = 10;

                                boolean is24Hour = DateFormat.is24HourFormat(ReaderKitActivity.this);

                                // The calendar is read in UTC from the network time, then switched
                                // to the default zone before any field is read, so the shown
                                // month, day, hour and minute are local time.
                                Calendar calendarUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                calendarUTC.setTimeInMillis(networkLocation.getNetworkTime());

                                TimeZone id = TimeZone.getDefault();
                                calendarUTC.setTimeZone(id);

                                StringBuilder networkPosTime = new StringBuilder();
                                // Calendar.get(2) is MONTH, which counts from zero, so one is
                                // added: a zero-based month of 0 with day 5 becomes "1/5". The
                                // result reads month/day, with no year.
                                networkPosTime.append(calendarUTC.get(m_MONTH) + m_ONE)
                                        .append('/').append(calendarUTC.get(m_DATE));
                                StringBuilder sb = new StringBuilder();
                                int hourOfDay;
                                if (is24Hour) {
                                    hourOfDay = calendarUTC.get(Calendar.HOUR_OF_DAY);
                                    if (hourOfDay < m_VAL_TEN) {
                                        sb.append('0');
                                    }
                                } else {
                                    // In 12-hour mode the AM/PM marker comes first, as "PM 3:07",
                                    // and the hour is not zero-padded. In 24-hour mode the hour is
                                    // padded to two digits, as "09:05".
                                    if (calendarUTC.get(m_AM_PM) == Calendar.PM) {
                                        sb.append("PM ");
                                    } else {
                                        sb.append("AM ");
                                    }
                                    hourOfDay = calendarUTC.get(Calendar.HOUR);
                                    // Calendar.HOUR gives 0 for both noon and midnight, so 0 is
                                    // shown as 12, giving "AM 12:30" and "PM 12:30".
                                    if (hourOfDay == m_AM) {
                                        hourOfDay = m_TWELVE;
                                    }
                                }

                                sb.append(hourOfDay);
                                sb.append(':');

                                int minute = calendarUTC.get(Calendar.MINUTE);
                                // Minutes below ten get a leading zero, so 7 is shown as "07".
                                if (minute < m_VAL_TEN) {
                                    sb.append('0');
                                }
                                sb.append(minute);

                                // The dialog receives the time first and the date second.
                                Object[] netDateTime = {sb, networkPosTime};
                                callShowPositionSyncDialog(ReaderKitActivity.this, netDateTime,
                                        networkLocation.getNetworkLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    public boolean pushBackKey() {
        final OverlayFragment of = checkOverlayFragment();
        if (isFixedContent() && null != of && of.isThumbnailListVisible()) {
            of.hideThumbnailList();
        } else if (status == StatusEnum.Search) {
            KeyboardUtil.hideKeyboard(this);
            updateScreen(StatusEnum.ReadingMenu);
        } else {
            Intent intent = new Intent();

            // Reading time is counted in whole seconds since startTime and truncated to int.
            int readingSecondsLastBook = (int) ((System.currentTimeMillis() - startTime) / 1000);

            intent.putExtra("readingsec_lastbook", readingSecondsLastBook);
            intent.putExtra("readlevel_lastbook", getReadLevel());

            cleanupAndClose(10, intent);
        }

        return true;
    }


    @Override
    public void quit() {
        // Quitting is delayed by 400 ms on the decor view's handler.
        getWindow().getDecorView().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callQuitActivity(ReaderKitActivity.this);
            }
        }, 400);
    }

    public String saveCurrentPageScreenImage(Bitmap bitmap, String pageLated) {
        Resources res = getResources();
        Configuration configuration = null;
        if (null != res) {
            configuration = res.getConfiguration();
        }

        if (null != configuration) {
            // A page image taken after a rotation would not match the stored orientation, so no
            // file is written and null is returned.
            if (initialOrientation != configuration.orientation) {
                // orientation changed since start; ignore the request
                return null;
            }
        }

        String path = null;
        if (null != bitmap) {

            String sfileName = new File(bookPath).getName();
            int dotIndex = sfileName.lastIndexOf('.');
            // The extension is removed only when the dot is not the first character. A name like
            // ".hidden" is kept whole.
            if (dotIndex > 0) {
                sfileName = sfileName.substring(0, dotIndex);
            }

            if ((null != pageLated) && (!pageLated.isEmpty())) {
                String tmpName = "";
                try {
                    char firstChar = pageLated.charAt(0);
                    // A leading '#' is dropped before encoding. If encoding throws, no suffix is
                    // added and the base name is used.
                    if ('#' == firstChar) {
                        pageLated = pageLated.substring(1);
                    }
                    tmpName = StringEncoder.encode(pageLated);
                } catch (Exception e) {
                }
                sfileName = sfileName + tmpName;
            }

            // The suffix is "_p" for portrait and "_l" for landscape, so each orientation keeps
            // one image per book and page. An existing file is overwritten.
            sfileName += "_p.jpeg";
            if (null != configuration) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sfileName = sfileName.substring(0, sfileName.length() - "_p.jpeg".length()) + "_l.jpeg";
                }
            }

            // app-private directory for page images
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File file = new File(directory, sfileName);
            path = file.getPath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, false);
                // A compress or write failure is only logged, and the path is still returned even
                // if the file is incomplete.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }
        return path;
    }


    @Override
    public void saveLastReadingPosition(Bitmap bitmap, String position, String strMediaStatus) {
        if (null == book) {
            return;
        }

        // The local and network positions are always written together. A null position clears
        // both.
        if (null != position) {
            book.setCurrent_pos(position.getBytes());
            book.setNetwork_pos(position.getBytes());
        } else {
            book.setCurrent_pos(null);
            book.setNetwork_pos(null);
        }

        if (null != bitmap) {
            String path = saveCurrentPageScreenImage(bitmap, position);
            if (null != path) {
                ReadingEnums.ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getScreenOrientation(this);
                byte[] buffer = path.getBytes();
                if ((orientation == ReadingEnums.ScreenOrientationEnum.Landscape || orientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse)) {
                    book.setLastImagePath_l(buffer);
                } else {
                    book.setLastImagePath_p(buffer);
                }
            }
        }

        if (null != strMediaStatus) {
            book.setMediaStatus(strMediaStatus.getBytes());
        }

        int readPercent = getReadLevel();
        // A level of -1 means unknown, and the stored read level is kept.
        if (-1 != readPercent) {
            book.setRead_level(readPercent);
        }

        long currentTime = TimeUtil.getCurrentTimeUTC();
        book.setReading_time(currentTime);

        Timestamp modifiedDate = new Timestamp(System.currentTimeMillis());
        book.setModifieddate(modifiedDate);
        // The first save moves a book from "new" to "normal". Other states are left as they are.
        if (book.getBook_state().equals("new")) {
            book.setBook_state("normal");
        }
        // This path writes asynchronously, while saveMediaStatus writes synchronously.
        BookDbOperation.getInstance().updateAsync(book, true);

        // sync the reading position to the cloud
        boolean syncBookMetaData = !TextUtils.isEmpty(book.getSyncBookId()) && Network.isNetworkConnected(getApplicationContext());
        if (syncBookMetaData) {
            // A NUL terminator is appended before URL-safe Base64 without line wraps. A null
            // position is encoded as the text "null" plus the terminator, not skipped.
            byte[] b = (position + '\0').getBytes();
            byte[] encoded = new String(Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE)).getBytes();
            String positionString = getPositionString(encoded);

            ReadingPositionIF rpif = new ReadingPositionIF();
            rpif.setBook(book);
            rpif.setOpcode(1);
            rpif.setCreatedDate(TimeUtil.getCurrentTimeUTCAsString());
            rpif.setPercent(readPercent);
            rpif.setReadingPos(positionString);
            rpif.setReadingPosSyncErrorHandler(new CloudSyncErrorHandler());

            ExternalTask task = new ExternalTask(8);
            task.setObj(rpif);
            ExternalTaskScheduler.getInstance().addTask(task);
        }
    }

    /**
     * This does the same local update as saveLastReadingPosition, but without a page image, media
     * status or cloud sync. It is used on page changes.
     */
    public void saveLastReadingPositionLocal(String position) {
        if (null == book) {
            return;
        }

        if (null != position) {
            book.setCurrent_pos(position.getBytes());
            book.setNetwork_pos(position.getBytes());
        } else {
            book.setCurrent_pos(null);
            book.setNetwork_pos(null);
        }

        int readPercent = getReadLevel();
        if (-1 != readPercent) {
            book.setRead_level(readPercent);
        }

        long currentTime = TimeUtil.getCurrentTimeUTC();
        book.setReading_time(currentTime);

        Timestamp modifiedDate = new Timestamp(System.currentTimeMillis());
        book.setModifieddate(modifiedDate);
        if (book.getBook_state().equals("new")) {
            book.setBook_state("normal");
        }
        BookDbOperation.getInstance().updateAsync(book, true);
    }

    @Override
    public void saveMediaStatus(String strMediaStatus) {
        if (null == book) {
            return;
        }
        if (null != strMediaStatus) {
            book.setMediaStatus(strMediaStatus.getBytes());
            BookDbOperation.getInstance().update(book, true);
        }
    }

    public void sendMessage(Message msg) {
        messageHandler.sendMessage(msg);
    }

    public void setPageJumpObserved(boolean observed) {
        pageJumpObserved = observed;
    }

}
