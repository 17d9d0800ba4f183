/*
 * Shows the details of one notice. The data comes either as a parcelable intent extra or, when
 * that is absent, from a background task built from a notice ID and type in the extras, whose
 * completion callback fills the views on the UI thread. initializeDetailsView finds the views,
 * sets up the toolbar and shows either a loading message or the data. It runs again after every
 * configuration change, because the layout is inflated anew. The banner image downloads
 * asynchronously into onReceiveBitmap and is cached in m_Bitmap, so a rebuilt layout reuses it
 * without downloading again.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.draratro.drbd.mobile.reader.librarycode.NoticeDetailsData;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.NotificationIf;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.ChromeCustomTabHelper;
import app.library.ImageDownloadTask;
import app.library.LargeScreenHelper;

/** {@code NoticeDetailsActivity} shows details of a single notice */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class NoticeDetailsActivity extends SonyActivity implements View.OnClickListener, DownloadImageCallback {

	private static final String TAG = "NoticeDetailsActivity";
	public Toolbar m_Toolbar = null;
	public ImageView m_BannerView = null;
	public Bitmap m_Bitmap = null;
	public TextView m_DescView = null;
	public Button m_Url = null;
	public NoticeDetailsData m_DetailsData = null;
	public ImageDownloadTask m_BitmapDownloader = null;
	public View m_DetailsContainer = null;
	public View m_ProgMsgView = null;
	/**
	 * Set once the fetch callback has run; setLoadingText then shows the no-data message instead
	 * of the loading message, so a null result reads as finished rather than still loading.
	 */
	public boolean m_bDataLoadExecuted = false;

	/**
	 * Initial notice type in fetchDetailsData; the marker for a missing type there is -1, not this
	 * value.
	 */
	public static final int DEFAULT_NONE = 0;

	/** {@inheritDoc} */
	@Override
	public final void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(LayoutIds.hybrid_notice_details);

		View rootView = findViewById(ViewIds.layout_notifydetail);
		// Pads the root view by the system-bar insets; the listener must be attached again after
		// every setContentView.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, NoticeDetailsActivity::applyWindowInsets);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			if (bundle.containsKey("key_notification_parcelable")) {
				m_DetailsData = bundle.getParcelable("key_notification_parcelable");
			}
		}

		// Views must be bound before fetchDetailsData runs, so that its callback has views to
		// fill; without parcelable data this first shows the loading text.
		initializeDetailsView();

		if (null == m_DetailsData) {
			fetchDetailsData();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Drops the banner image and raises forceFinish on a download still loading, so that no
		// bitmap is held after the activity is gone.
		if (null != m_BannerView) {
			m_BannerView.setImageDrawable(null);
			m_BannerView.destroyDrawingCache();
		}
		if ((null != m_BitmapDownloader) && (true == m_BitmapDownloader.loading)) {
			m_BitmapDownloader.forceFinish = true;
		}
		m_Bitmap = null;
	}

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		LogAdapter.verbose(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Inflating the layout again replaces every view, so the insets listener, a fresh inset
		// pass and initializeDetailsView are all needed to rebind the fields and refill them from
		// m_DetailsData and m_Bitmap.
		setContentView(LayoutIds.hybrid_notice_details);
		View rootView = findViewById(ViewIds.layout_notifydetail);
		ViewCompat.setOnApplyWindowInsetsListener(rootView, NoticeDetailsActivity::applyWindowInsets);
		ViewCompat.requestApplyInsets(rootView);
		initializeDetailsView();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow closes the screen; the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * onReceiveBitmap is a callback for bitmap download
	 *
	 * @param bitmap
	 *            : downloaded bitmap object.
	 */
	@Override
	public void onReceiveBitmap(Bitmap bitmap) {

		// The bitmap is kept even when no banner view exists, so a later setDetailsData shows it
		// without a new download; a null bitmap leaves the banner unchanged.
		m_Bitmap = bitmap;
		if ((null != m_BannerView) && (null != m_Bitmap)) {
			m_BannerView.setImageBitmap(m_Bitmap);
		}
	}

	private static WindowInsetsCompat applyWindowInsets(final View v, final WindowInsetsCompat insets) {
		return applyPadding(v,insets);
	}

	private void fetchDetailsData() {

		LogAdapter.verbose(TAG, "fetchDetailsData()");
		String noticeID = "";
		int noticeType = DEFAULT_NONE;

		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			// With no extras the ID stays empty; a missing type key yields -1 from getInt.
			noticeID = bundle.getString("key_notification_aid");
			noticeType = bundle.getInt("key_notification_fetch_type", -1);
		}

		// Both an ID and a type are needed to fetch. For example, ID "abc" with no type key gives
		// -1, and the activity closes.
		if ((TextUtils.isEmpty(noticeID)) || (-1 == noticeType)){
			finish();
			return;
		}

		// The scheduler runs the task and hands its result to onProcessComplete, which casts it to
		// NoticeDetailsData.
		ExternalTask task = new ExternalTask(22);
		task.setObj(new NotificationIf(noticeID, noticeType) {

			@Override
			public void onProcessComplete(Object obj) {
				LogAdapter.verbose(TAG, "onProcessComplete()");
				// The flag is set before the UI update, so that a null result shows the no-data
				// message rather than the loading message.
				m_bDataLoadExecuted = true;
				m_DetailsData = (NoticeDetailsData)obj;

				// Views may only be changed on the UI thread, so the refresh is posted there.
				NoticeDetailsActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (null != m_DetailsData) {
							refreshDetailsData(NoticeDetailsActivity.this);
						} else {
							showLoadingState(NoticeDetailsActivity.this);
						}
					}
				});
			}
		});

		ExternalTaskScheduler.getInstance().addTask(task);
	}

	private void initializeDetailsView() {
		initViews();
		setupToolbar();
		if (null == m_DetailsData) {
			setLoadingText();
		} else {
			setDetailsData();
		}
	}

	/** initViews init all views and add them listener. */
	private void initViews() {

		m_Toolbar = findViewById(ViewIds.toolBar);
		m_BannerView = (ImageView) findViewById(ViewIds.notice_details_banner);
		m_DescView = (TextView) findViewById(ViewIds.notice_details_description);
		m_Url = (Button) findViewById(ViewIds.notice_details_url);
		m_DetailsContainer = findViewById(ViewIds.notice_details_container);
		m_ProgMsgView = findViewById(ViewIds.notice_details_loading);

		// This activity is the click listener; onClick checks the view ID.
		m_Url.setOnClickListener(this);
	}

	private static WindowInsetsCompat applyPadding(final View v, final WindowInsetsCompat insets) {
		// Reads the insets for the given type mask and applies them as padding on all four sides;
		// returning CONSUMED keeps child views from receiving the same insets again.
		final Insets systemBars =
				insets.getInsets(647);
		v.setPadding(systemBars.left, systemBars.top,
				systemBars.right, systemBars.bottom);
		return WindowInsetsCompat.CONSUMED;
	}

	private void launchStoreUrl(String url) {

		Intent intent = getIntent();
		if (null != m_DetailsData) {
			// Attaches the current data to the intent before it is stored, so that restoring it
			// needs no fetch.
			intent.putExtra("key_notification_parcelable", m_DetailsData);
		}
		ChromeCustomTabHelper.pendingIntent = intent; //Store Intent into static member for later restore
		WebStoreActivity.launchUrl(this, url);
	}

	private static void refreshDetailsData(NoticeDetailsActivity  noticeDetailsActivity) {
		noticeDetailsActivity.setDetailsData();
	}

	private void setDetailsData() {

		LogAdapter.verbose(TAG, "setDetailsData()");
		// Swaps the loading message for the content container.
		showLoadingText(false);
		showDetailsContainer(true);

		// The header replaces the default toolbar title only when it is not empty.
		if (!TextUtils.isEmpty(m_DetailsData.noticeHeader)) {
			m_Toolbar.setTitle(m_DetailsData.noticeHeader);
		}

		// The subheader holds the banner address, either a full URL or a path without a host; an
		// empty one hides the banner.
		if (TextUtils.isEmpty(m_DetailsData.noticeSubHeader)) {
			m_BannerView.setVisibility(View.GONE);
		} else {
			m_BannerView.setVisibility(View.VISIBLE);
			String url = "";
			boolean downloadFromBackupStoreUrl = false;

			try {
				// An address that does not parse, or that parses with an empty host, counts as
				// path only. For example, "/img/a.png" has no protocol, so it throws and takes the
				// backup branch.
				URL downloadURl = new URL(m_DetailsData.noticeSubHeader);
				if (downloadURl.getHost().isEmpty()) {
					downloadFromBackupStoreUrl = true;
				}
			} catch (MalformedURLException e) {
				downloadFromBackupStoreUrl = true;
			}

			// banner path without host: take the host of the store url, else the default store host
			if (downloadFromBackupStoreUrl) {
				try {
					url = new URL(m_DetailsData.sampleUrl).getHost();
				} catch (MalformedURLException e) {
					url = "";
				}
				if (url.isEmpty()) {
					url = "store.example";
				}
			}

			// A cached bitmap is reused after a layout rebuild; otherwise a download starts, and
			// its result arrives in onReceiveBitmap.
			if (null == m_Bitmap) {
				m_BitmapDownloader = new ImageDownloadTask(this);
				String queryDescString = m_DetailsData.noticeSubHeader;
				if (!url.isEmpty()) {
					queryDescString = "https://" + url + queryDescString;
				}
				m_BitmapDownloader.download(queryDescString);
			} else {
				m_BannerView.setImageBitmap(m_Bitmap);
			}
		}

		if (TextUtils.isEmpty(m_DetailsData.description)) {
			m_DescView.setVisibility(View.GONE);
		} else {
			m_DescView.setVisibility(View.VISIBLE);
			// The description is HTML and is rendered as styled text.
			m_DescView.setText(Html.fromHtml(m_DetailsData.description));
		}

		// The button shows only when there is a link; onClick opens sampleUrl.
		if (TextUtils.isEmpty(m_DetailsData.sampleUrl)) {
			m_Url.setVisibility(View.GONE);
		} else {
			m_Url.setVisibility(View.VISIBLE);
		}
	}

	private static void showLoadingState(NoticeDetailsActivity  noticeDetailsActivity) {
		noticeDetailsActivity.setLoadingText();
	}

	private void setLoadingText() {

		showDetailsContainer(false);
		showLoadingText(true);
		String message = getString(ResourceIds.STR_MSG_LOADING);
		// Tells a fetch still running apart from one that finished with no data.
		if (m_bDataLoadExecuted == true) {
			message = getString(ResourceIds.STR_MSG_NO_DATA_FOUND); //-->Data Loading Failed
		}
		// The message view is looked up inside the loading view; the null check covers a layout
		// without it.
		TextView progressBarText  = (TextView) m_ProgMsgView.findViewById(ViewIds.textView_msg);
		if (progressBarText != null) {
			progressBarText.setText(message);
		}
	}

	private void setupToolbar() {

		if (null != m_Toolbar) {
			m_Toolbar.setTitle(ResourceIds.STR_READER);
			LargeScreenHelper.adjustToolbar(this, m_Toolbar);
			setSupportActionBar(m_Toolbar); // set toolbar as actionbar
		}
	}

	private void showDetailsContainer(boolean visible) {
		if (true == visible) {
			m_DetailsContainer.setVisibility(View.VISIBLE);
		} else {
			m_DetailsContainer.setVisibility(View.GONE);
		}
	}

	private void showLoadingText(boolean visible) {
		if (true == visible) {
			m_ProgMsgView.setVisibility(View.VISIBLE);
		} else {
			m_ProgMsgView.setVisibility(View.GONE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {

		if (v.getId() == ViewIds.notice_details_url) {
			// Opens the notice's link URL through launchStoreUrl.
			launchStoreUrl(m_DetailsData.sampleUrl);
		}
	}

}
