/*
 * Shows the details of one book and lets the user preview it, read it online, add it to
 * favourites, download it or share it. The details come either as a parcelable in the launching
 * intent or from a notification fetch task. That task's callback stores the result in fields and
 * posts the redraw to the UI thread. setDetailsData fills the text views and starts the cover
 * download. setLayout picks the visible buttons and messages from detailsData and bookState, and
 * it runs again on resume and whenever the database listener reports a Book. Downloads and
 * favourite requests are queued as ExternalTask objects on the shared ExternalTaskScheduler, and
 * their callbacks update this activity's fields.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.NewReservationDetailsData;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Fullfilment;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleEntitlement;
import com.draratro.drbd.mobile.reader.librarycode.externalif.NotificationIf;
import com.draratro.drbd.mobile.reader.librarycode.externalif.PurchaseLaterIf;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

import logging.LogMessageBuilder;

import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.MenuResourceIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.ChromeCustomTabHelper;
import app.library.ImageDownloadTask;
import app.library.NotificationFetcher;
import app.library.OrientationUtils;
import app.library.ReadingActivityLauncher;
import app.library.LargeScreenHelper;

import app.ui.IconProvider;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


/**
 * Implements the click, database observer, cover download and dialog dismiss interfaces itself, so
 * each of those events arrives in one of its own methods.
 */
public class NewReservationDetailsActivity extends SonyActivity implements View.OnClickListener, Observer, DownloadImageCallback, DialogInterface.OnDismissListener {

    /**
     * Fixed at 0 by the static initializer below.
     */
    public static final int defaultValue;
    private static final String TAG = "NewReservationDetailsActivity";
    public Toolbar toolbarView;
    public ImageView bookIconView;
    /**
     * Downloaded cover, kept so a layout rebuilt after a configuration change can show it without
     * a second download; cleared in onDestroy.
     */
    public Bitmap coverBitmap;
    public TextView messageView;
    public TextView titleView;
    public TextView authorView;
    public TextView formatView;
    public TextView priceView;
    public TextView sizeView;
    public TextView descriptionView;
    public Button trialReadingButton;
    public Button readOnlineButton;
    public Button addToFavouriteButton;
    public Button downloadButton;
    public Button readButton;
    public ProgressBar downloadProgress;
    public LinearLayout priceContainer;
    /**
     * Book details on screen; null until they arrive from the intent or the fetch callback, and
     * setDetailsData dereferences it directly, so its callers check it first.
     */
    public NewReservationDetailsData detailsData;
    public ImageDownloadTask coverLoader;
    /**
     * Id taken from the file name by checkBookStatus; used as the favourites key and as the
     * analytics content id.
     */
    public String bookAid;
    /**
     * Value read by the switch in setLayout, which handles -1, 0, 1 and 2.
     */
    public int bookState;
    public View detailsContainer;
    public View loadingContainer;
    /**
     * Set once a fetch reply arrives, so that setLoadingText shows the no-data message instead of
     * the loading one.
     */
    public boolean noDataReceived;
    /**
     * Integer result of the last fetch, passed to setLoadingText when no details arrived.
     */
    public int loadingCode;
    /**
     * Shown while a favourites request runs; set back to null by hideProgressDialog.
     */
    public ProgressDialog progressDialog;
    public FirebaseAnalytics analytics;

    static {
        defaultValue = 0;
    }

    /**
     * bookState starts at -1, the state for which setLayout hides both the download and read
     * buttons.
     */
    public NewReservationDetailsActivity() {
        this.toolbarView = null;
        this.bookIconView = null;
        this.coverBitmap = null;
        this.messageView = null;
        this.titleView = null;
        this.authorView = null;
        this.formatView = null;
        this.priceView = null;
        this.sizeView = null;
        this.descriptionView = null;
        this.trialReadingButton = null;
        this.readOnlineButton = null;
        this.addToFavouriteButton = null;
        this.downloadButton = null;
        this.readButton = null;
        this.downloadProgress = null;
        this.priceContainer = null;
        this.detailsData = null;
        this.coverLoader = null;
        this.bookState = -1;
        this.detailsContainer = null;
        this.loadingContainer = null;
        this.noDataReceived = false;
        this.analytics = null;
    }

    /**
     * Sets bookAid to the part of fileNm before its first dot, cut to 20 characters, and sets
     * bookState to -1 on both paths. Example: fileNm "abc.epub" gives bookAid "abc". An empty
     * fileNm leaves bookAid as it was.
     */
    private void checkBookStatus() {
        if (this.detailsData != null && !this.detailsData.fileNm.isEmpty()) {
            this.bookAid = this.generateBookAid(this.getBookidFromFilename(this.detailsData.fileNm));
            this.bookState = -1;
        } else {
            this.bookState = -1;
        }
    }

    /**
     * Stores the downloading state in the database and queues a fulfilment task for the book on
     * the shared scheduler. It then disables the download button and shows the progress bar, so
     * the button cannot start the same download twice.
     */
    private void doDownload(Book book) {
        book.setBook_state("downloadingprogress");
        BookDbOperation.getInstance().update(book, false);
        ExternalTask task = new ExternalTask(6);
        task.setObj(new Fullfilment(book));
        ExternalTaskScheduler.getInstance().addTask(task);
        this.downloadButton.setText(ResourceIds.STR_DOWNLOADING);
        this.downloadButton.setEnabled(false);
        this.downloadProgress.setVisibility(View.VISIBLE);
    }

    /**
     * A null book, as getBookFromFilename returns when no record is found, does nothing.
     */
    private void downloadBook(Book book) {
        if (book == null) {
            return;
        }

        // When the saved location is 1 and storage is not legacy, the preference is reset to 0 and
        // a dialog tells the user before downloading; otherwise the download starts at once.
        if (AppPreferencesIf.getInstance().getIntValue("download_location_key")
                == 1 && !com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isLegacyStorage(this)) {
            AppPreferencesIf.getInstance().setIntValue("download_location_key", 0);
            // Captured for the dialog lambdas; confirming and cancelling both go on to doDownload.
            NewReservationDetailsActivity activity = this;
            (new androidx.appcompat.app.AlertDialog.Builder(this)).setIcon(IconProvider.getDialogIcon(this))
                    .setTitle(ResourceIds.STR_DL_LOCATION_CHANGE)
                    .setMessage(ResourceIds.STR_SD_NOT_FOUND)
                    .setPositiveButton(ResourceIds.STR_OK,
                            (dialog, which) -> activity.onDownloadLocationConfirmed(book, dialog, which))
                    .setOnCancelListener(dialog -> activity.onDownloadLocationCancelled(book, dialog))
                    .create().show();
        } else {
            this.doDownload(book);
        }
    }

    /**
     * Needs both an aid and a fetch type in the intent extras; if either is missing, the activity
     * finishes because it has nothing to load. The callback sends all drawing through
     * runOnUiThread, because views must be changed on the UI thread.
     */
    private void fetchDetailsData() {
        LogAdapter.verbose(TAG, "fetchDetailsData()");

        String aid = "";
        int type = -1;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // getString may return null here; TextUtils.isEmpty below treats null the same as
            // empty.
            aid = bundle.getString("key_notification_aid");
            type = bundle.getInt("key_notification_fetch_type", -1);
        }

        if (!TextUtils.isEmpty(aid) && type != -1) {
            ExternalTask task = new ExternalTask(22);
            task.setObj(new NotificationIf(aid, type) {
                @Override
                public void onProcessComplete(Object result) {
                    LogAdapter.verbose(TAG, "onProcessComplete()");
                    // Records that a reply came. detailsData and loadingCode are cleared first, so
                    // a result of any other type leaves both empty and shows the no-data text.
                    NewReservationDetailsActivity.this.noDataReceived = true;
                    NewReservationDetailsActivity.this.detailsData = null;
                    NewReservationDetailsActivity.this.loadingCode = 0;
                    if (result instanceof NewReservationDetailsData) {
                        NewReservationDetailsActivity.this.detailsData = (NewReservationDetailsData) result;
                    } else if (result instanceof Integer) {
                        NewReservationDetailsActivity.this.loadingCode = (Integer) result;
                    }

                    NewReservationDetailsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (NewReservationDetailsActivity.this.detailsData != null) {
                                NewReservationDetailsActivity.this.setDetailsData();
                            } else {
                                NewReservationDetailsActivity.this.setLoadingText(NewReservationDetailsActivity.this.loadingCode);
                            }
                        }
                    });
                }
            });
            ExternalTaskScheduler.getInstance().addTask(task);
        } else {
            this.finish();
        }
    }

    /**
     * Keeps at most the first 20 characters: a 25-character id comes back as its first 20, and an
     * 8-character id comes back unchanged.
     */
    private String generateBookAid(String bookId) {
        String aid;
        if (bookId.length() > 20) {
            aid = bookId.substring(0, 20);
        } else {
            aid = bookId;
        }

        return aid;
    }

    /**
     * Looks up the Book whose id is the file name up to its first dot, or the whole name when
     * there is no dot; "abc.epub" looks up "abc". Returns null for a null or empty name, for a
     * name that starts with a dot, and when the database reports it is out of service, an
     * exception that is caught here.
     */
    private Book getBookFromFilename(String saveAs) {
        if (saveAs != null && saveAs.length() > 0) {
            Book book = null;
            // indexOf(46) finds the first '.' character; -1 means there is none.
            int pos = saveAs.indexOf(46);
            if (pos == -1) {
                pos = saveAs.length();
            }

            String bookId = saveAs.substring(0, pos);

            try {
                if (!TextUtils.isEmpty(bookId)) {
                    book = BookDbOperation.getInstance().getBookByID(bookId);
                }
            } catch (HandleEntitlement.DatabaseOutOfServiceException e) {
            }

            return book;
        } else {
            return null;
        }
    }

    /**
     * Same split as getBookFromFilename without the database lookup; "a.b.epub" gives "a". Returns
     * null for null or empty input.
     */
    private String getBookidFromFilename(String saveAs) {
        if (saveAs != null && saveAs.length() > 0) {
            int pos = saveAs.indexOf(46);
            if (pos == -1) {
                pos = saveAs.length();
            }

            String bookid = saveAs.substring(0, pos);
            return bookid;
        } else {
            return null;
        }
    }

    /**
     * If dismiss throws, the exception is ignored and progressDialog keeps its reference.
     */
    private void hideProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Binds every view from the current content view and makes this activity the click listener
     * for all five buttons. Must run after setContentView, and runs again after a configuration
     * change because the layout is inflated anew.
     */
    private void initViews() {
        this.toolbarView = (Toolbar)this.findViewById(ViewIds.toolBar);
        this.bookIconView = this.findViewById(ViewIds.book_icon);
        this.messageView = this.findViewById(ViewIds.textview_msgarea);
        this.titleView = this.findViewById(ViewIds.textview_title);
        this.authorView = this.findViewById(ViewIds.textview_author);
        this.priceView = this.findViewById(ViewIds.textview_total_price);
        this.formatView = this.findViewById(ViewIds.textview_format);
        this.sizeView = this.findViewById(ViewIds.textview_size);
        this.descriptionView = this.findViewById(ViewIds.textview_description);
        this.priceContainer = this.findViewById(ViewIds.reservation_details_price_container);
        this.trialReadingButton = this.findViewById(ViewIds.button_hybrid_reservation_details_trial_reading);
        this.readOnlineButton = this.findViewById(ViewIds.button_hybrid_reservation_details_read_online);
        this.addToFavouriteButton = this.findViewById(ViewIds.button_hybrid_reservation_details_add_to_favourite);
        this.downloadButton = this.findViewById(ViewIds.button_hybrid_reservation_details_download);
        this.readButton = this.findViewById(ViewIds.button_hybrid_reservation_details_read);
        this.detailsContainer = this.findViewById(ViewIds.reservation_details_container);
        this.loadingContainer = this.findViewById(ViewIds.reservation_details_loading);
        this.downloadProgress = this.findViewById(ViewIds.download_progress);
        this.trialReadingButton.setOnClickListener(this);
        this.readOnlineButton.setOnClickListener(this);
        this.addToFavouriteButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.readButton.setOnClickListener(this);
    }

    /**
     * Binds inset handling, views and toolbar, then draws either the loading panel or details
     * already held. Shared by onCreate and onConfigurationChanged, so a rotation shows the same
     * data without a new fetch.
     */
    private void initializeDetailsView() {
        View rootView = findViewById(ViewIds.layout_reservdetail);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, NewReservationDetailsActivity::applyWindowInsetsPadding);
        this.initViews();
        this.setupToolbar();
        // Code 0 with noDataReceived still false shows the plain loading message.
        if (this.detailsData == null) {
            this.setLoadingText(0);
        } else {
            this.setDetailsData();
        }

    }

    /**
     * The dialog only informs the user; the download goes ahead whichever way the dialog closes.
     */
    private void onDownloadLocationConfirmed(Book book, DialogInterface dialog, int which) {
        dialog.dismiss();
        doDownload(book);
    }

    private void onDownloadLocationCancelled(Book book, DialogInterface dialog) {
        dialog.dismiss();
        doDownload(book);
    }

    // Pads the root layout by the insets reported for the window.
    private static WindowInsetsCompat applyWindowInsetsPadding(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets padding = windowInsetsCompat.getInsets(647);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // Returning CONSUMED stops these insets from being passed on to child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Puts detailsData into the current intent under the key onCreate checks, then places that
     * intent in ChromeCustomTabHelper.pendingIntent before opening the URL. An activity started
     * from that intent then has the details without a fetch.
     */
    private void launchStoreUrl(String url) {
        Intent intent = this.getIntent();
        if (this.detailsData != null) {
            intent.putExtra("key_notification_parcelable", detailsData);
        }

        ChromeCustomTabHelper.pendingIntent = intent;
        WebStoreActivity.launchUrl(this, url);
    }

    /**
     * Opens the reader at the book's absolute path. A null book does nothing, and any exception is
     * printed rather than passed on.
     */
    private void loadBook(Book book) {
        if (book != null) {
            try {
                ReadingActivityLauncher.launchBookReadingActivity2(this, book, book.getAbsolutePath(this), 0, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends bookAid as a purchase-later POST task to add the book to favourites. An id already in
     * ReaderApp.instance.settingsMap only shows a toast, and no task is sent when offline or when
     * bookAid is empty.
     */
    private void requestPurchaseLaterAPI(String sbNid) {
        LogAdapter.verbose(TAG, "fetchDetailsData()");
        // The success callback puts bookAid into settingsMap, so pressing the button again after
        // success shows the already-added toast instead of sending a second request.
        if (ReaderApp.instance.settingsMap.get(this.bookAid) != null) {
            GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_FAVORITE_ALREADY_ADDED_MSG, 1);
        } else {
            if (!Network.isNetworkConnected(this)) {
                GuiOperations.showTextToastOnUiThread(this, this.getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
            } else {
                if (TextUtils.isEmpty(this.bookAid)) {
                    return;
                }

                ExternalTask task = new ExternalTask(23);
                NewReservationDetailsActivity outer = this;
                task.setObj(new PurchaseLaterIf(this.bookAid, PurchaseLaterIf.RequestType.POST) {

                    public void onProcessComplete(boolean status, Object result) {
                        LogAdapter.verbose(TAG, "onProcessComplete()");
                        // The dialog is dismissed whatever the outcome, so a failed request does
                        // not leave the screen behind a dialog the user cannot cancel.
                        NewReservationDetailsActivity.this.hideProgressDialog();
                        String msg = "";
                        // A String result is a server message and is shown as it is; results of
                        // other types show nothing.
                        if (result instanceof String) {
                            msg = (String)result;
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            GuiOperations.showTextToastOnUiThread(NewReservationDetailsActivity.this.getApplicationContext(), msg);
                        }

                        // Only on success: the id is remembered, a success toast is shown and the
                        // add_to_favorites event is logged.
                        if (status) {
                            if (!TextUtils.isEmpty(NewReservationDetailsActivity.this.bookAid)) {
                                ReaderApp.instance.settingsMap.put(NewReservationDetailsActivity.this.bookAid, "");
                            }

                            GuiOperations.showCustomToastOnUiThread(outer, ResourceIds.STR_ADD_FAVORITE_SUCCESS_MSG);
                            if (NewReservationDetailsActivity.this.analytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("source", "notification_view");
                                bundle.putString("contentId", NewReservationDetailsActivity.this.bookAid);
                                NewReservationDetailsActivity.this.analytics.logEvent("add_to_favorites", bundle);
                                LogAdapter.verbose(TAG, "FA event: add_to_favorites (source=notification_view)");
                            }
                        }

                    }
                });
                // Shown before the task is queued, so the dialog already exists when the callback
                // dismisses it.
                this.showProgressDialog();
                ExternalTaskScheduler.getInstance().addTask(task);
            }
        }
    }

    /**
     * Fills the text views from detailsData, which must not be null, then works out the cover URL.
     * It either reuses coverBitmap or starts a download whose bitmap returns through
     * onReceiveBitmap, and it ends with setLayout for the buttons.
     */
    private void setDetailsData() {
        LogAdapter.verbose(TAG, "setDetailsData()");
        this.showLoadingText(false);
        this.showDetailsContainer(true);
        this.toolbarView.setTitle(this.detailsData.title);
        this.titleView.setText(this.detailsData.title);
        this.authorView.setText(this.detailsData.authorNm);
        this.formatView.setText(this.getResources().getString(ResourceIds.hybrid_book_format_epub));
        this.sizeView.setText(NotificationFetcher.formatSize(this.getApplicationContext(), this.detailsData.fileSize));
        // Shows the tax-inclusive price as plain digits; 550 becomes "550".
        this.priceView.setText(String.valueOf(Integer.valueOf(this.detailsData.priceIncludeTax)));
        // The description is HTML and is shown with its markup applied.
        this.descriptionView.setText(Html.fromHtml(this.detailsData.contentsDetailTitleExplanation));
        boolean bookIconHostAdded = false;
        if (TextUtils.isEmpty(this.detailsData.thumbImageUrl)) {
            this.bookIconView.setVisibility(View.GONE);
        } else {
            this.bookIconView.setVisibility(View.VISIBLE);
            boolean coverUrlHostAdded = false;

            // finalHost is true when thumbImageUrl parses as a URL with a host. A relative path
            // such as "/img/a.jpg" throws MalformedURLException and counts as having no host.
            boolean finalHost;
            try {
                URL coverUrl = new URL(this.detailsData.thumbImageUrl);
                finalHost = !coverUrl.getHost().isEmpty();
            } catch (MalformedURLException e) {
                finalHost = coverUrlHostAdded;
            }

            String imageDownloadUrl = "";
            // A relative thumbnail takes the host of contentsDetailUrl, if that URL parses and has
            // one.
            if (!finalHost) {
                try {
                    URL bookIconUrl = new URL(this.detailsData.contentsDetailUrl);
                    imageDownloadUrl = bookIconUrl.getHost();
                    bookIconHostAdded = !imageDownloadUrl.isEmpty();
                } catch (MalformedURLException e) {
                }
            } else {
                bookIconHostAdded = true;
            }

            // When neither URL gives a host, the fixed host bookshop.example is used.
            if (!bookIconHostAdded) {
                imageDownloadUrl = "bookshop.example";
            }

            // A bitmap kept from before a configuration change is shown directly instead of being
            // downloaded again.
            if (this.coverBitmap == null) {
                this.coverLoader = new ImageDownloadTask(this);
                if (imageDownloadUrl.isEmpty()) {
                    imageDownloadUrl = this.detailsData.thumbImageUrl;
                } else {
                    imageDownloadUrl = "https://" + imageDownloadUrl + this.detailsData.thumbImageUrl;
                }

                this.coverLoader.download(imageDownloadUrl);
            } else {
                this.bookIconView.setImageBitmap(this.coverBitmap);
            }
        }

        this.setLayout();
    }

    /**
     * Decides the visibility of buttons, message and price row from isDownloadMain, price, URLs
     * and bookState, then rebuilds the options menu so the share item matches. With null
     * detailsData all five buttons are hidden and the menu is left as it is.
     */
    private void setLayout() {
        // The progress bar is hidden first; only bookState 1 shows it again.
        this.downloadProgress.setVisibility(View.INVISIBLE);
        if (this.detailsData == null) {
            this.trialReadingButton.setVisibility(View.GONE);
            this.readOnlineButton.setVisibility(View.GONE);
            this.addToFavouriteButton.setVisibility(View.GONE);
            this.downloadButton.setVisibility(View.GONE);
            this.readButton.setVisibility(View.GONE);
        } else {
            // Refreshes bookAid from fileNm before the state switch below.
            this.checkBookStatus();
            // Downloadable content: online reading shows only when mainURL is set, the price row
            // is hidden, and the favourite button comes back only for a priced book in state -1.
            if (this.detailsData.isDownloadMain) {
                if (TextUtils.isEmpty(this.detailsData.mainURL)) {
                    this.readOnlineButton.setVisibility(View.GONE);
                } else {
                    this.readOnlineButton.setVisibility(View.VISIBLE);
                }
                // Free content gets a message that depends on whether mainURL is present.
                if (this.detailsData.priceIncludeTax == 0) {
                    this.messageView.setText(TextUtils.isEmpty(this.detailsData.mainURL) ? ResourceIds.STR_THIS_IS_FREE_CONTENTS_MSG : ResourceIds.STR_THIS_IS_FREE_CONTENTS);
                    this.messageView.setVisibility(View.VISIBLE);
                } else {
                    this.messageView.setVisibility(View.GONE);
                }

                this.trialReadingButton.setVisibility(View.GONE);
                this.addToFavouriteButton.setVisibility(View.GONE);
                // -1 shows neither download nor read; 0 shows read only and hides online reading;
                // 1 shows a disabled downloading button with progress; 2 shows an enabled download
                // button.
                switch(this.bookState) {
                    case -1:
                        this.downloadButton.setVisibility(View.GONE);
                        this.readButton.setVisibility(View.GONE);
                        if (this.detailsData.priceIncludeTax > 0) {
                            this.addToFavouriteButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 0:
                        this.downloadButton.setVisibility(View.GONE);
                        this.readOnlineButton.setVisibility(View.GONE);
                        this.readButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        this.downloadButton.setVisibility(View.VISIBLE);
                        this.downloadButton.setText(ResourceIds.STR_DOWNLOADING);
                        this.downloadButton.setEnabled(false);
                        this.readButton.setVisibility(View.GONE);
                        this.downloadProgress.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        this.downloadButton.setText(ResourceIds.STR_DOWNLOAD);
                        this.downloadButton.setVisibility(View.VISIBLE);
                        this.downloadButton.setEnabled(true);
                        this.readButton.setVisibility(View.GONE);
                }

                this.priceContainer.setVisibility(View.GONE);
            } else {
                // Content bought in the web store: purchase message, favourite button, and a trial
                // button only when sampleURL is not empty, with the price row shown.
                this.messageView.setText(ResourceIds.STR_BUY_AT_WEBSTORE);
                this.messageView.setVisibility(View.VISIBLE);
                this.addToFavouriteButton.setVisibility(View.VISIBLE);
                if (this.detailsData.sampleURL.isEmpty()) {
                    this.trialReadingButton.setVisibility(View.GONE);
                } else {
                    this.trialReadingButton.setVisibility(View.VISIBLE);
                }

                this.readOnlineButton.setVisibility(View.GONE);
                this.downloadButton.setVisibility(View.GONE);
                this.readButton.setVisibility(View.GONE);
                this.priceContainer.setVisibility(View.VISIBLE);
            }

            // Makes onPrepareOptionsMenu run again, so the share item appears now that details
            // exist.
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Shows the loading panel with one of three messages: content-unavailable for code -70004,
     * no-data once a reply came without details, and otherwise plain loading. Example: a reply of
     * Integer 0 gives no-data, while the first draw from initializeDetailsView, before any reply,
     * gives loading.
     */
    private void setLoadingText(int loadCode) {
        this.showDetailsContainer(false);
        this.showLoadingText(true);
        String text = this.getString(ResourceIds.STR_MSG_LOADING);
        if (loadCode == -70004) {
            text = this.getString(ResourceIds.STR_MSG_CONTENT_UNAVAILABLE);
        } else if (this.noDataReceived) {
            text = this.getString(ResourceIds.STR_MSG_NO_DATA_FOUND);
        }

        // The message view sits inside the loading container; if it is not found, the text stays
        // unset.
        TextView textView = this.loadingContainer.findViewById(ViewIds.textView_msg);
        if (textView != null) {
            textView.setText(text);
        }

    }

    /**
     * Sets a default title, which setDetailsData later replaces with the book title. It then
     * themes the toolbar and installs it as the action bar, so menu callbacks reach this activity.
     */
    private void setupToolbar() {
        if (this.toolbarView != null) {
            this.toolbarView.setTitle(ResourceIds.STR_READER);
            LargeScreenHelper.applyToolbarTheme(this, this.toolbarView);
            this.setSupportActionBar(this.toolbarView);
        }

    }

    private void showDetailsContainer(boolean flag) {
        if (flag) {
            this.detailsContainer.setVisibility(View.VISIBLE);
        } else {
            this.detailsContainer.setVisibility(View.GONE);
        }

    }

    private void showLoadingText(boolean flag) {
        if (flag) {
            this.loadingContainer.setVisibility(View.VISIBLE);
        } else {
            this.loadingContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel. Its dismissal calls onDismiss on
     * this activity, which changes the requested orientation again after applyOrientation.
     */
    private void showProgressDialog() {
        ContextThemeWrapper theme = LargeScreenHelper.getThemedContext(this);
        this.progressDialog = new ProgressDialog(theme);
        this.progressDialog.setMessage(this.getString(ResourceIds.STR_FAVORITE_ADD_PROGRESS_MSG));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setOnDismissListener(this);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        this.progressDialog.show();
        OrientationUtils.applyOrientation(this);
    }

    /**
     * Handles the detail buttons by view id, with one analytics bundle per click that carries
     * source notification_view. Each branch adds its own fields to that bundle.
     */
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "notification_view");
        if (v.getId() == ViewIds.button_hybrid_reservation_details_trial_reading) {
            this.launchStoreUrl(this.detailsData.sampleURL);
            if (this.analytics != null) {
                bundle.putString("url", this.detailsData.sampleURL);
                this.analytics.logEvent("open_book_preview_streaming", bundle);
                LogAdapter.verbose(TAG, "FA event: open_book_preview_streaming (source=notification_view)");
            }
        } else if (v.getId() == ViewIds.button_hybrid_reservation_details_download) {
            // Looks up the local Book from the file name; downloadBook ignores a null result.
            this.downloadBook(this.getBookFromFilename(this.detailsData.fileNm));
            if (this.analytics != null) {
                bundle.putString("contentId", this.bookAid);
                throw null;
            }
        } else {
            if (v.getId() == ViewIds.button_hybrid_reservation_details_add_to_favourite) {
                // Returns early; the favourites request logs its own event, and only on success.
                this.requestPurchaseLaterAPI(this.detailsData.fileNm);
                return;
            }

            if (v.getId() == ViewIds.button_hybrid_reservation_details_read_online) {
                this.launchStoreUrl(this.detailsData.mainURL);
                if (this.analytics != null) {
                    bundle.putString("url", this.detailsData.mainURL);
                    bundle.putString("contentId", this.bookAid);
                    this.analytics.logEvent("open_book_streaming", bundle);
                    LogAdapter.verbose(TAG, "FA event: open_book_streaming (source=notification_view)");
                }
            } else {
                v.getId();
            }
        }

    }

    /**
     * Inflates the layout again for the new configuration and redraws from the fields already
     * held, so detailsData and coverBitmap carry over without a new fetch or download.
     */
    public void onConfigurationChanged(Configuration config) {
        LogAdapter.verbose(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(config);
        this.setContentView(LayoutIds.hybrid_reservation_details);
        this.initializeDetailsView();
    }

    /**
     * Details passed as a parcelable skip the fetch; otherwise the loading panel shows until the
     * fetchDetailsData callback fills it in. The database observer registered here with id 1 is
     * removed in onDestroy with the same id.
     */
    public final void onCreate(Bundle b) {
        this.analytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(b);
        this.setContentView(LayoutIds.hybrid_reservation_details);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("key_notification_parcelable")) {
            this.detailsData = (NewReservationDetailsData)bundle.getParcelable("key_notification_parcelable");
        }

        this.initializeDetailsView();
        if (this.detailsData == null) {
            this.fetchDetailsData();
        }

        DbListener.getInstance().registerObserver(this, 1);
    }

    /**
     * Clears the cover drawable, sets done on a cover loader that is still loading, drops the
     * bitmap and unregisters the database observer added in onCreate.
     */
    public final void onDestroy() {
        super.onDestroy();
        if (this.bookIconView != null) {
            this.bookIconView.setImageDrawable(null);
            this.bookIconView.destroyDrawingCache();
        }

        if (this.coverLoader != null && this.coverLoader.loading) {
            this.coverLoader.done = true;
        }

        this.coverBitmap = null;
        DbListener.getInstance().unRegisterObserver(this, 1);
    }

    /**
     * Runs when the favourites progress dialog goes away; it resets the requested orientation and
     * prints any failure.
     */
    public void onDismiss(DialogInterface dialog) {
        try {
            this.setRequestedOrientation(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Home finishes the screen. Share fills the format string with title and author, adds
     * contentsDetailUrl on a new line when it is present, and opens a chooser for a plain-text
     * SEND intent. Both cases still pass the item on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == ViewIds.actionbar_share && this.detailsData != null) {
            String url = this.getString(ResourceIds.STR_SHARE_INTEREST_MESSAGE_FORMAT);
            Object[] objArray = new Object[] {this.detailsData.title, this.detailsData.authorNm};
            String message = String.format(url, objArray);
            String subject = this.getString(ResourceIds.STR_READER_APPNAME);
            // url first held the format string and now holds the detail page link.
            url = this.detailsData.contentsDetailUrl;
            if (!TextUtils.isEmpty(url)) {
                message = message + "\n" + url;
            }

            LogAdapter.verbose(TAG, LogMessageBuilder.builderOf("share: message: ", message, ", subject: ", subject, ", url: ").append(url).toString());
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.putExtra("android.intent.extra.TEXT", message);
            this.startActivity(Intent.createChooser(intent, this.getString(ResourceIds.STR_SHARE_DIALOG_TITLE)));
            if (this.analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("source", "new_reserve_details");
                this.analytics.logEvent("select_share", bundle);
                LogAdapter.verbose(TAG, "FA event: select_share (source=new_reserve_details)");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the share item only when details exist; the invalidateOptionsMenu call in setLayout
     * brings this method back once they arrive.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (this.detailsData != null) {
            this.getMenuInflater().inflate(MenuResourceIds.options_menu_item_share, menu);
        }

        return true;
    }

    /**
     * Cover download callback; the bitmap is kept even without a view, so a rebuilt layout can
     * show it later.
     */
    public void onReceiveBitmap(Bitmap bmp) {
        this.coverBitmap = bmp;
        if (this.bookIconView != null && this.coverBitmap != null) {
            this.bookIconView.setImageBitmap(this.coverBitmap);
        }

    }

    /**
     * Recomputes the buttons each time the screen returns to the foreground.
     */
    public void onResume() {
        super.onResume();
        this.setLayout();
    }

    /**
     * Database observer: any Book notification redraws the buttons, and runOnUiThread lets this
     * run safely from whatever thread sends the notification.
     */
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Book) {
            Book book = (Book)data;
            book.getOpcode();
            book.getPrimaryKey();
            this.runOnUiThread(() -> NewReservationDetailsActivity.this.setLayout());
        }

    }
}
