package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.NonPurchesedDetailData;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.NonPurchesedIf;
import com.draratro.drbd.mobile.reader.librarycode.externalif.PurchaseLaterIf;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.ChromeCustomTabHelper;
import app.library.ImageDownloadTask;
import app.library.LargeScreenHelper;
import app.library.NotificationFetcher;
import app.library.OrientationUtils;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.LogUtil2;
import app.resources.MenuResourceIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * Detail screen of a book reached by reading next or previous.
 * 
 */
public class ReadNextOrReadPrevDetailsActivity extends AppCompatActivity implements View.OnClickListener, DownloadImageCallback, DialogInterface.OnDismissListener {
  
  /**
   * Class name string constant for logging
   */
  private static final String TAG = "ReadNextOrReadPrevDeta";

  public static final String AID = "AID";

  /**
   * The Toolbar on this activity
   */
  public Toolbar toolbar = null;

  /**
   * Book Icon Image View
   */
  public ImageView bookIcon = null;

  /**
   * Image Bitmap
   */
  public Bitmap iconBitmap = null;

  /**
   * Message View
   */
  public TextView messageArea = null;

  /**
   * Title tag View
   */
  public TextView titleTag = null;

  /**
   * Book title View
   */
  public TextView title = null;

  /**
   * Author View
   */
  public TextView author = null;

  /**
   * Total price View
   */
  public TextView totalPrice = null;

  /**
   * Format View
   */
  public TextView format = null;

  /**
   * Total size View
   */
  public TextView size = null;

  /**
   * Description View
   */
  public TextView description = null;

  /**
   * Button: hybrid_reservation_details_trial_reading
   */
  public Button trialReadingButton = null;

  /**
   * Button: hybrid_reservation_details_read_online
   */
  public Button readOnlineButton = null;

  /**
   * Button: hybrid_reservation_details_add_to_favourite
   */
  public Button addToFavouriteButton = null;

  /**
   * Button: hybrid_reservation_details_read
   */
  public Button readButton = null;
  
  /**
   * Download Progress Bar View
   */
  public ProgressBar downloadProgress = null;

  /**
   * Container of Price View and Add button
   */
  public LinearLayout priceContainer = null;

  /**
   * This contains all the data to be displayed on this activity
   */
  public NonPurchesedDetailData detailData = null;
  
  /**
   * Image downloader task.
   */
  public ImageDownloadTask imageLoader = null;

  /**
   * BookID of detail data.
   */
  public String bookAid = null;

  /**
   * Details View Container
   */
  public View detailsContainer = null;

  /**
   * Loading View
   */
  public View loadingContainer = null;

  /**
   * Whether the details request has completed.
   */
  public boolean dataRequested = false;

  public int errorCode;

  /**
   * A progress dialog to disallow user interaction but still show loading graphic.
   */
  public ProgressDialog progressDialog;

  /**
   * A Firebase Analytics.
   */
  public FirebaseAnalytics analytics = null;

  /**
   * intentFrom from which screen.
   */
  public String intentFrom;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    analytics = FirebaseAnalytics.getInstance(this);

    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_read_next_or_read_prev_details);

    Bundle bundle = getIntent().getExtras();
    // Data passed in the intent is shown directly and no request is made; the same key is written
    // back by launchStoreUrl so the screen can be rebuilt from its intent.
    if (bundle != null && bundle.containsKey("key_notification_parcelable")) {
      detailData = bundle.getParcelable("key_notification_parcelable");
    }

    intentFrom = getIntent().getStringExtra("intentFrom");
    initializeDetailsView();

    try {
      if (detailData == null) {
        fetchDetailsData();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    LogAdapter.verbose(TAG, "onConfigurationChanged()");
    super.onConfigurationChanged(newConfig);
    // The layout is inflated again on a configuration change and every view field is looked up
    // afresh; any view reference kept from before would point at a detached view.
    setContentView(LayoutIds.activity_read_next_or_read_prev_details);
    initializeDetailsView();
  }

  /**
   * Dismiss progress dialog, if possible
   * 
   */
  private void hideProgressDialog() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
        progressDialog = null;
      } catch (Exception e) {
        // Do nothing
      }
    }
  }
  
  /**
   * Find and initialize the views.
   */
  private void initViews() {
    toolbar = (Toolbar)findViewById(ViewIds.toolBar);
  
    // Book cover icon.
    bookIcon = (ImageView)findViewById(ViewIds.book_icon);
  
    // Message Area
    messageArea = (TextView)findViewById(ViewIds.textview_msgarea);
  
    // Reservation Book Details.
    titleTag = (TextView)findViewById(ViewIds.textview_titletag);
    title = (TextView)findViewById(ViewIds.textview_title);
    author = (TextView)findViewById(ViewIds.textview_author);
    totalPrice = (TextView)findViewById(ViewIds.textview_total_price);
    format = (TextView)findViewById(ViewIds.textview_format);
    size = (TextView)findViewById(ViewIds.textview_size);
    description = (TextView)findViewById(ViewIds.textview_description);
  
    priceContainer = (LinearLayout)findViewById(ViewIds.reservation_details_price_container);
  
    trialReadingButton = (Button)findViewById(ViewIds.button_hybrid_reservation_details_trial_reading);
    readOnlineButton = (Button)findViewById(ViewIds.button_hybrid_reservation_details_read_online);
    readButton = (Button)findViewById(ViewIds.button_hybrid_reservation_details_read);
    addToFavouriteButton = (Button)findViewById(ViewIds.button_hybrid_reservation_details_add_to_favourite);
  
    detailsContainer = findViewById(ViewIds.reservation_details_container);  
  
    loadingContainer = findViewById(ViewIds.reservation_details_loading); 
  
    downloadProgress = (ProgressBar)findViewById(ViewIds.download_progress); 
  
    // Add listeners for 4 buttons
    trialReadingButton.setOnClickListener(this);
    readOnlineButton.setOnClickListener(this);
    readButton.setOnClickListener(this);
    addToFavouriteButton.setOnClickListener(this);
  }

  /**
   * Find the views and initialize them.
   */
  private void initializeDetailsView() {

    View view1 = (View) findViewById(ViewIds.layout_readnpdetail);
    
    // Pad the layout by the window insets.
    ViewCompat.setOnApplyWindowInsetsListener(view1, (view, insets) -> {
      // The window insets chosen by this mask are applied as padding on the root layout so content
      // is not drawn under the system bars.
      Insets padding = insets.getInsets(647);
      view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    // Find the UI components.
    initViews();

    // Set up the toolbar.
    setupToolbar();

    // If no data is available yet, display a loading message.
    if (detailData == null) {
      setLoadingText(0);

    } else {
      setDetailsData();
    }
  }

  /**
   * Launch Webstore activity for given URL.
   * 
   * @param url Webstore book URL
   */
  private  void launchStoreUrl(String url) {
    // The current intent, now carrying the loaded data, is kept as the pending intent before the
    // store opens, so returning to this screen does not need a second request.
    Intent intent = getIntent();
    if (detailData != null) {
      intent.putExtra("key_notification_parcelable", detailData);
    }
    ChromeCustomTabHelper.pendingIntent = intent;
    WebStoreActivity.launchUrl(this, url);
  }

  /**
   * Refresh Book Detail Data
   */
  private void setDetailsData() {
    LogAdapter.verbose(TAG, "setDetailsData()");
    
    // Coming from the viewer with a free book that has a main URL, the details are never shown;
    // the store opens instead. Clearing intentFrom afterwards stops onResume and
    // onConfigurationChanged from opening the store a second time.
    if ("ViewerReadNextPrev".equals(intentFrom) 
        && detailData.isDownloadMain
        && !TextUtils.isEmpty(detailData.mainUrl)){
      /*Coming from the viewer's next/prev, a free book with a main URL
       *is opened directly in the web store*/
      launchStoreUrl(detailData.mainUrl);
      intentFrom = null;
      if (analytics != null) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "viewer_nextprev");
        bundle.putString("url", detailData.mainUrl);
        bundle.putString("contentId", detailData.contentId);
        analytics.logEvent("open_book_streaming", bundle);
        LogUtil2.appendAndLog(new StringBuilder("FA event: open_book_streaming (source=viewer_nextprev) : contentId="),
            detailData.contentId, TAG);
      }
      return;
    }
    // Show the details. Hide the loading message.
    showLoadingText(false);
    showDetailsContainer(true);
    String source = null;
    int titleTagResourceId = 0;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      titleTagResourceId = extras.getInt("TitleTag");
      source = extras.getString("Source");
    }
    String bookTitle = detailData.title;
    toolbar.setTitle(bookTitle);
    
    if (titleTagResourceId > 0) {
      titleTag.setText(titleTagResourceId);
    } else {
      titleTag.setVisibility(View.GONE);
    }

    // Detail book title, author, format, size, price and description.
    String author2 = detailData.authorNm;
    title.setText(bookTitle);
    author.setText(author2);
    format.setText(getResources().getString(ResourceIds.hybrid_book_format_epub));

    size.setText(NotificationFetcher.formatSize(getApplicationContext(), detailData.fileSize));
    // Integer.valueOf parses priceIncludeTax and String.valueOf turns it back into text, so a
    // price such as "0550" shows as "550"; a value that is not a plain integer throws
    // NumberFormatException and stops the rest of this method.
    totalPrice.setText(String.valueOf(Integer.valueOf(detailData.priceIncludeTax)));

    description.setText(Html.fromHtml(detailData.titleExplanationLong));

    // Set book icon image.
    if (TextUtils.isEmpty(detailData.rsThumbnail)) {
      bookIcon.setVisibility(View.GONE);
    } else {
      bookIcon.setVisibility(View.VISIBLE);
      String thumbnail = detailData.rsThumbnail;
      String domainName = "";
      boolean thumbIsAbs = false;
      // The thumbnail counts as absolute only when it parses as a URL with a non-empty host. A
      // relative path such as "/img/a.jpg" throws MalformedURLException here and falls through to
      // borrowing the host of detailUrl.
      try {
        URL url = new URL(thumbnail);
        thumbIsAbs = !url.getHost().isEmpty();
      } catch (MalformedURLException e) {
        // Nothing to do
      }
      if (!thumbIsAbs) {
        try {
          URL detailUrl = new URL(detailData.detailUrl);
          domainName = detailUrl.getHost();
          thumbIsAbs = ! domainName.isEmpty();
        } catch (MalformedURLException e1) {
          // Nothing to do
        }
      }
      // When neither the thumbnail nor detailUrl yields a host, the fixed default domain is used,
      // so domainName is never empty past this point and the plain download branch below is not
      // reached.
      if (!thumbIsAbs) {
        domainName = "store.example";
      }
      // A bitmap kept from an earlier download is reused, so a rebuilt layout after a
      // configuration change does not fetch the cover again.
      if (iconBitmap == null) {
        imageLoader = new ImageDownloadTask(this);
        if (domainName.isEmpty()) {
          imageLoader.download(detailData.rsThumbnail);
        } else {
          imageLoader.download("https://" + domainName + detailData.rsThumbnail);
        }
      } else {
        bookIcon.setImageBitmap(iconBitmap);
      }
    }

    setLayout();
    
    if (analytics != null) {
      Bundle bundle = new Bundle();
      bundle.putString("source", source);
      bundle.putString("contentId", detailData.contentId);
      analytics.logEvent("show_bookinfo", bundle);
      LogUtil2.appendAndLog(new StringBuilder("FA event: show_bookinfo (source=").append(source)
          .append(") : contentId="), detailData.contentId, TAG);
    }
  }

  /**
   * Set message and buttons layouts depending on whether the book can be read for free.
   */
  private void setLayout() {
    boolean isPurchased = false;
    downloadProgress.setVisibility(View.INVISIBLE);
    if (detailData == null) {
      // Disable all buttons.
      trialReadingButton.setVisibility(View.GONE);
      readOnlineButton.setVisibility(View.GONE);
      readButton.setVisibility(View.GONE);
      addToFavouriteButton.setVisibility(View.GONE);
      return;
    }
    checkBookStatus();

    // In this screen a book whose main content can be downloaded is treated as free: it may be
    // read online but cannot be bought, tried or added to favourites.
    if (detailData.isDownloadMain) {
      isPurchased = true;
    }

    if (isPurchased) {
      if (TextUtils.isEmpty(detailData.mainUrl)) {
        readOnlineButton.setVisibility(View.GONE);
      } else {
        readOnlineButton.setVisibility(View.VISIBLE);
      }

      int strId;
      if (!TextUtils.isEmpty(detailData.mainUrl)) {
        strId = ResourceIds.STR_THIS_IS_FREE_CONTENTS;
      } else {
        strId = ResourceIds.STR_THIS_IS_FREE_CONTENTS_MSG;
      }

      messageArea.setText(strId);
      messageArea.setVisibility(View.VISIBLE);

      trialReadingButton.setVisibility(View.GONE);
      readButton.setVisibility(View.GONE);
      addToFavouriteButton.setVisibility(View.GONE);
      priceContainer.setVisibility(View.GONE);
    } else {
      messageArea.setText(ResourceIds.STR_BUY_AT_WEBSTORE);
      messageArea.setVisibility(View.VISIBLE);
      addToFavouriteButton.setVisibility(View.VISIBLE);
      // Trial Reading > Check Sample Url
      if (detailData.sampleUrl.isEmpty()) {
        trialReadingButton.setVisibility(View.GONE);
      } else {
        trialReadingButton.setVisibility(View.VISIBLE);
      }

      readOnlineButton.setVisibility(View.GONE);
      readButton.setVisibility(View.GONE);
      priceContainer.setVisibility(View.VISIBLE);
    }

    // Refresh menu.
    invalidateOptionsMenu();
  }

  /**
   * To check the book status.
   * 
   */
  private void checkBookStatus() {
    if (detailData != null) {
      // bookAid is derived from the file name only when one is present; with an empty name bookAid
      // keeps its previous value and adding to favourites returns early.
      if (!detailData.fileNm.isEmpty()){
        String id = getBookidFromFilename(detailData.fileNm);
        bookAid = generateBookAid(id);
      }
    }
  }

  /**
   * To check the book id.
   * @param fileNm file Name
   * @return bookID
   */
  private String getBookidFromFilename(String fileNm) {
    String id = null;
    // The ID is the part before the first dot, or the whole name when it has none. For
    // "ABC123.epub" the ID is "ABC123"; null or empty input gives null.
    if (fileNm != null && fileNm.length() > 0) {
      int pos = fileNm.indexOf('.');
      if (pos == -1) {
        pos = fileNm.length();
      }
      id = fileNm.substring(0, pos);
    }
    return id;
  }

  /**
   * To generate Book Aid.
   * @param bid bookID
   * @return Book Aid
   */
  private String generateBookAid(String bid) {
    // Keep at most the first 20 characters as the book ID.
    if (bid.length() > 20) {
      bid = bid.substring(0, 20);
    }
    return bid;
  }
  
  /**
   * Request the book details for the AID given in the intent.
   * @throws IOException exception
   */
  private void fetchDetailsData() throws IOException {
    LogAdapter.verbose(TAG, "fetchDetailsData()");
    String aid = getIntent().getStringExtra(AID);
    // Without data in the intent and without an AID there is nothing to fetch, so the screen
    // closes at once.
    if (TextUtils.isEmpty(aid)) {
      finish();
      return;
    }

    // The request runs on the scheduler's thread; the callback writes detailData and errorCode
    // there and moves only the view work onto the UI thread.
    ExternalTask task = new ExternalTask(24);
    task.setObj(new NonPurchesedIf(aid, 24) {
      @Override
      public void onProcessComplete(final Object data) {
        LogAdapter.verbose(TAG, "onProcessComplete()");
        // Set before the UI update so that setLoadingText shows "no data found" instead of
        // "loading" once the request has answered with no data.
        dataRequested = true;
        // detailData and errorCode are reset before each result, so a failed response never leaves
        // stale data from an earlier one.
        detailData = null;
        errorCode = 0;
        if (data instanceof NonPurchesedDetailData) {
          detailData = (NonPurchesedDetailData) data;
        } else if (data instanceof Integer) {
          errorCode = (Integer) data;
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (detailData != null) {
              LogAdapter.verbose(TAG, "authorNm: " + detailData.authorNm
                  + "\ncontentsFormatId: "
                  + "\naid: " + aid
                  + "\npaidVersionAid: " + detailData.paidVersionAid
                  + "\ncontentsNm: "
                  + "\nfileSize: " + detailData.fileSize
                  + "\nrsThumbnail: " + detailData.rsThumbnail
                  + "\npriceIncludeTax: " + detailData.priceIncludeTax
                  + "\ntitleExplanationLong: " + detailData.titleExplanationLong
                  + "\ndetailURL: " + detailData.detailUrl
                  + "\nsampleURL: " + detailData.sampleUrl
                  + "\nmainURL: " + detailData.mainUrl
                  + "\nrelatedURL: " + detailData.relatedUrl
                  + "\nreviewURL: " + detailData.reviewUrl
                  + "\nisDownloadMain: " + (detailData.isDownloadMain ? "TRUE" : "FALSE")
                  + "\nprevContentAid: " + detailData.prevContentAid
                  + "\nprevContentUrl: " + detailData.prevContentUrl
                  + "\nnextContentAid: " + detailData.nextContentAid
                  + "\nnextContentUrl: " + detailData.nextContentUrl
                  + "\nnextPaidContentAid: " + detailData.nextPaidContentAid
                  + "\nnextPaidContentUrl: " + detailData.nextPaidContentUrl
                  + "\nfileNm: " + detailData.fileNm);
              setDetailsData();
            } else {
              setLoadingText(errorCode);
              MenuItem item = toolbar.getMenu().findItem(ViewIds.actionbar_share);
              if (item != null) {
                item.setVisible(false);
              }
              Log.i(TAG, "run: Failed to get data");
            }
          }
        });
      }
    });
    ExternalTaskScheduler.getInstance().addTask(task);
  }

  /**
   * Show loading view but disable all other views.
   */
  private void setLoadingText(int errorCode) {
    showDetailsContainer(false);
    showLoadingText(true);
    String loadingMessage = getString(ResourceIds.STR_MSG_LOADING);
    // This error code selects the "content unavailable" message; it takes priority over the
    // generic "no data found" message.
    if (errorCode == -70004) {
      loadingMessage = getString(ResourceIds.STR_MSG_CONTENT_UNAVAILABLE);
    } else if (dataRequested) {
      loadingMessage = getString(ResourceIds.STR_MSG_NO_DATA_FOUND);
    }
    TextView textView = (TextView) loadingContainer.findViewById(ViewIds.textView_msg);
    if (textView != null) {
      textView.setText(loadingMessage);
    }
  }

  /**
   * Set up the toolbar.
   */
  private void setupToolbar() {
    // Set up the toolbar.
    if (toolbar != null) {
      toolbar.setTitle(ResourceIds.STR_READER);
      LargeScreenHelper.styleToolbar(this, toolbar);
      setSupportActionBar(toolbar);
    }
  }

  /**
   * Show / hide the loading text.
   * 
   * @param showText : The loading text shall be shown if {@code true}, 
   * otherwise it shall be hidden.
   */
  private void showLoadingText(boolean showText) {
    if (showText) {
      loadingContainer.setVisibility(View.VISIBLE);
    } else {
      loadingContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Show / hide details container with all its contents.
   * 
   * @param showDetails : The details container shall be shown if {@code true},
   * otherwise it shall be hidden.
   */
  private void showDetailsContainer(boolean showDetails) {
    if (showDetails) {
      detailsContainer.setVisibility(View.VISIBLE);
    } else {
      detailsContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Handles the Try Reading, Read Online and Add to Favourites buttons.
   */
  @Override
  public void onClick(View v) {
    if(v.getId() == ViewIds.button_hybrid_reservation_details_trial_reading) {
      // Open the sample of the current content in the web store.
      launchStoreUrl(detailData.sampleUrl);
      if (analytics != null) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "read_nextprev_view");
        bundle.putString("url", detailData.sampleUrl);
        analytics.logEvent("open_book_preview_streaming", bundle);
        LogAdapter.verbose(TAG, "FA event: open_book_preview_streaming (source=read_nextprev_view)");
      }
    } else if(v.getId() == ViewIds.button_hybrid_reservation_details_read_online) {
      // Open the main content in the web store.
      launchStoreUrl(detailData.mainUrl);
      if (analytics != null) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "read_nextprev_view");
        bundle.putString("url", detailData.mainUrl);
        analytics.logEvent("open_book_streaming", bundle);
        LogAdapter.verbose(TAG, "FA event: open_book_streaming (source=read_nextprev_view)");
      }
    } else if(v.getId() == ViewIds.button_hybrid_reservation_details_add_to_favourite) {
      requestPurchaseLaterAPI(detailData.fileNm);
    }
  }

  /**
   * Add the book to the purchase later list on the server.
   * @param filename File Name
   */
  private void requestPurchaseLaterAPI(final String filename) {
    LogAdapter.verbose(TAG, "requestPurchaseLaterAPI()");
    // settingsMap holds the AIDs already added to favourites; a hit shows a message and sends no
    // request.
    if (ReaderApp.instance.settingsMap.get(bookAid) != null) {
      GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_FAVORITE_ALREADY_ADDED_MSG,
          Toast.LENGTH_LONG);
      return;
    }
    
    if (!Network.isNetworkConnected(this)) {
      GuiOperations.showTextToastOnUiThread(this, getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
      return;
    }

    // Without a book AID no request is sent, and no message is shown either.
    if (TextUtils.isEmpty(bookAid)) {
      return;
    }
    ExternalTask task = new ExternalTask(23);
    task.setObj(new PurchaseLaterIf(bookAid, PurchaseLaterIf.RequestType.POST) {
      @Override
      public void onProcessComplete(final boolean success, final Object data) {
        LogAdapter.verbose(TAG, "onProcessComplete()");
        // The dialog is dismissed on every result, success or failure, which also restores the
        // orientation through onDismiss.
        hideProgressDialog();
        String errorMsg = "";
        if (data instanceof String) {
          errorMsg = (String) data;
        }

        if (!TextUtils.isEmpty(errorMsg)) {
          GuiOperations.showTextToastOnUiThread(getApplicationContext(), errorMsg);
        }

        // The AID is recorded only after the server confirms, so a failed request can be tried
        // again.
        if (success) {
          if (!TextUtils.isEmpty(bookAid)) {
            ReaderApp.instance.settingsMap.put(bookAid, "");
          }
          GuiOperations.showCustomToastOnUiThread(ReadNextOrReadPrevDetailsActivity.this,
              ResourceIds.STR_ADD_FAVORITE_SUCCESS_MSG);
          if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("source", "read_nextprev_view");
            bundle.putString("contentId", bookAid);
            analytics.logEvent("add_to_favorites", bundle);
            LogUtil2.appendAndLog(new StringBuilder("FA event: add_to_favorites (source=read_nextprev_view): contentId="),
                bookAid, TAG);
          }
        }
      }
    });
    // The dialog is shown before the task is queued, so the callback cannot try to dismiss it
    // before it exists.
    showProgressDialog();
    ExternalTaskScheduler.getInstance().addTask(task);
  }

  /**
   * Show the progress dialog while adding to favourites.
   */
  private void showProgressDialog() {
    ProgressDialog progress = new ProgressDialog(LargeScreenHelper.getThemedContext(this));
    progress.setMessage(getString(ResourceIds.STR_FAVORITE_ADD_PROGRESS_MSG));
    progress.setIndeterminate(true);
    // The dialog cannot be cancelled, so the user waits for the server result; the cancel listener
    // is therefore never triggered.
    progress.setCancelable(false);
    progress.setOnDismissListener(this);

    final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        // Nothing to do
      }
    };
    progress.setOnCancelListener(listener);
    progressDialog = progress;
    progressDialog.show();
    // The orientation is fixed while the dialog is up; onDismiss hands it back to the user's
    // choice.
    OrientationUtils.applyOrientation(this);
  }
  
  /**
   * Recycle image view
   */
  @Override
  public final void onDestroy() {
    super.onDestroy();
    if (bookIcon != null) {
      bookIcon.setImageDrawable(null);
      bookIcon.destroyDrawingCache();
    }
    if (imageLoader != null) {
      // Marking a running download as done lets it stop delivering a bitmap to this destroyed
      // activity.
      if (imageLoader.loading) {
        imageLoader.done = true;
      }
    }
    iconBitmap = null;
  }

  /**
   * Refresh Book Detail Data
   */
  @Override
  public final void onResume() {
    super.onResume();
    // Refresh detail data, if it was not yet set before.
    if (detailData != null && loadingContainer.getVisibility() == View.VISIBLE) {
      setDetailsData();
    }
  }

  /**
   * Set the book icon Image View
   * @param bitmap book cover image Bitmap
   */
  @Override
  public void onReceiveBitmap(Bitmap bitmap) {
    iconBitmap = bitmap;
    if (bookIcon != null && iconBitmap != null) {
      bookIcon.setImageBitmap(iconBitmap);
    }
  }
  
  /**
   * Called when the option menu is about to be presented.
   * Add "Share" button, in case valid book data is present.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The share item is added only when data exists, and is hidden by the fetch callback when the
    // request fails.
    if (detailData != null) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(MenuResourceIds.options_menu_item_share, menu);
    }

    // Return true to display menu.
    return true;
  }

  /**
   * Called when a menu item is selected. Handles Home and Share.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    else if (item.getItemId() == ViewIds.actionbar_share) {
      // handle share
      if (detailData != null) {
        String msgFormat = getString(ResourceIds.STR_SHARE_INTEREST_MESSAGE_FORMAT);
        Object[] args = new Object[] {detailData.title, detailData.authorNm};
        String message = String.format(msgFormat, args);
        String subject = getString(ResourceIds.STR_READER_APPNAME);
        String url = detailData.detailUrl;
        // The detail page link is appended on its own line only when present; otherwise only the
        // title and author are shared.
        if (!TextUtils.isEmpty(url)) {
          message = message + "\n" + url;
        }
        LogAdapter.verbose(TAG, "share: "
            + "message: " + message
            + ", subject: " + subject
            + ", url: " + url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(ResourceIds.STR_SHARE_DIALOG_TITLE)));
        if (analytics != null) {
          Bundle bundle = new Bundle();
          bundle.putString("source", "read_nextprev_view");
          analytics.logEvent("select_share", bundle);
          LogAdapter.verbose(TAG, "FA event: select_share (source=read_nextprev_view)");
        }
      }
    }
    // Home calls finish, yet both cases still pass through to the superclass, whose return value
    // is used.
    return super.onOptionsItemSelected(item);
  }

  /**
   * @param savedInstanceState the dismissed dialog; the screen orientation is
   * returned to the user's choice
   */
  @Override
  public void onDismiss(DialogInterface savedInstanceState) {
    try {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
