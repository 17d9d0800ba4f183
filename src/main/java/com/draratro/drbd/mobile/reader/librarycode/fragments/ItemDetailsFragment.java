/*
 * Shows one book's detail page inside SonyViewPagerActivity, reading the book from the local
 * library, recommendations, or the free-book or new-publication store tables, depending on the
 * section number in the fragment arguments. onCreate turns that number into source flags,
 * onCreateView inflates the layout into a LinearLayout the fragment owns, and onStart loads the
 * Book through readBookFromDb and fills the views in setBookDetails. While started, the fragment
 * observes database changes and reloads or closes when an update matches its book; onStop releases
 * the book and its images so the next onStart reads it again. Pull-to-refresh queues an
 * entitlement task whose spinner is cleared when entitlement processing reports finish or
 * termination. Purchase-later queues a favourites request whose completion callback dismisses the
 * progress dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadNextOrReadPrevDetailsActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.PurchaseLaterIf;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;

import dates.RelativeDateFormatter;

import java.io.File;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import logging.BooleanLogger;

import app.resources.ColorResources;
import app.resources.DebugLogger;
import app.resources.DrawableIds;
import app.resources.ErrorLogUtil;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.LogUtil2;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.DefaultThumbnails;
import app.library.LargeScreenHelper;
import app.library.OrientationUtils;
import app.library.ReaderActivityBusyException;
import app.library.ReadingActivityLauncher;
import app.library.BookUtils;

/**
 * Implements Observer for database change notifications, OnDismissListener for the favourites
 * progress dialog, and IEntitlementsProcessListener for ending a pull-to-refresh. Most fields are
 * view references bound on every inflate. They are null before onCreateView and are replaced after
 * a configuration change.
 */
public class ItemDetailsFragment extends LibraryViewBaseFragment implements Observer, DialogInterface.OnDismissListener, IEntitlementsProcessListener {
    /**
     * Root LinearLayout created in onCreateView and kept for the life of the view. On a
     * configuration change its children are removed and the layout is inflated into it again, so
     * code holding older child views must fetch them again.
     */
    public LinearLayout container = null;
    /**
     * Book being shown. readBookFromDb loads it when needed and onStop resets it to null, so every
     * onStart, and any menu preparation that finds it null, reads it fresh from the database.
     */
    public Book book = null;
    public TextView author;
    public ImageView bookIcon;
    public TextView description;
    public TextView priceTag;
    public TextView totalPrice;
    public TextView readingPeriodEnd;
	public ViewGroup readingPeriodEndLayout;
    public TextView awards;
    public Button readButton;
    public Button readOnlineButton;
    public Button purchaseLaterButton;
    public Button paidVersionButton;
    public TextView title;
    public TextView lastRead;
    public TextView percentRead;
    public TextView percentReadFixedText;
    public TextView format;
    public TextView size;
    public TextView lastReadLabel;
    public TextView lastReadSeparator;
    public TextView formatSeparator;
    public TextView downloadLocation;
    public TextView downloadLocationLabel;
    public ViewGroup unlinkedWarning;
    public LinearLayout priceContainer = null;
    private final static String TAG = "ItemDetailsFragment";
    public TextView statusTag;
    public TextView statusText;
    public TextView messageArea;
    public AppCompatActivity activity;
    /**
     * Created on first use by getMenuActionItemHandler and cleaned up in onDestroy.
     */
    public ActionModeMultiSelectHandler actionModeHandler = null;
    public Menu menu;
    /**
     * Held only between onStart and onStop, to add and later remove the forced-update entry for
     * the current book's primary key.
     */
    public BookDbOperation bookDbOperation = null;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ScrollView scrollView;
    public ImageView enhancedContentIcon;
    
    /**
     * Source flags set in onCreate from the section argument. At most one of the three is true,
     * and isLibraryBook is true only when all three are false. setBookDetails clears them all when
     * the book's accrual method is unpurchased.
     */
    public boolean fromRecommendations;
    public boolean fromFreeBooks;
    public boolean fromNewPublications;
    /**
     * Set to true only by setBookDetails and never reset anywhere in this class.
     */
    public boolean fromUnpurchased;
    public boolean isLibraryBook;
    public ProgressDialog progressDialog;
    /**
     * Stops requestPurchaseLaterAPI from sending a second request. readBookFromDb sets it from
     * ReaderApp.instance.settingsMap for recommendation and new-publication books, and a
     * successful request sets it true.
     */
    public boolean isInFavorites = false;
    /**
     * Id sent with purchase-later requests and used as the settingsMap key. For recommendations
     * generateBookAid cuts it to 20 characters.
     */
    public String bookId;
    /**
     * Store record behind free-book and new-publication entries. It stays null for library and
     * recommendation books, so the rsItem-dependent branches in setBookDetails take their null
     * cases.
     */
    public RSItem rsItem = null;
    public FirebaseAnalytics analytics = null;

    /**
     * Opens the details page for a book given its database primary key. The key travels as a
     * string extra, so key 42 becomes the value "42". Any exception from building or starting the
     * intent is logged and swallowed, so callers get no failure signal.
     */
    public static void showBookInfo(Context context, int primaryKey, String source) {
        ResourceUtils.logVerbose("showBookInfo with primary key: ",primaryKey, TAG); 
        try {
            Intent intent = getIntentForSingleBookInfo(context, source);
            intent.putExtra("Item Details Book Id",""+primaryKey);
            context.startActivity(intent);
        } 
        catch(Exception ex) { LogAdapter.error(TAG, "[ERROR] showBookInfo with primary key: " + primaryKey, ex); }
    }
    
    /**
     * Path-based variant: puts the book path under its own extra key instead of a primary key.
     * Failures are only logged, as in the key-based variant.
     */
    public static void showBookInfo(Context context, String bookPath, String source) {
        DebugLogger.log("ItemDetailsFragment : showBookInfo with book path: ", bookPath, TAG); 
        try {
            Intent intent = getIntentForSingleBookInfo(context, source);
            intent.putExtra("Path for Book Info",bookPath);
            context.startActivity(intent);
        } 
        catch(Exception ex) { LogAdapter.error(TAG, "[ERROR] showBookInfo with book path: " + bookPath, ex); }
    }
    
    /**
     * Builds the intent both showBookInfo variants share. It targets SonyViewPagerActivity, sets
     * the "Item Details" extra to 11, and stores the caller's source under "launched.from".
     */
    private static Intent getIntentForSingleBookInfo(Context context, String source) {
        Intent intent = new Intent(context, SonyViewPagerActivity.class);
        intent.putExtra("Item Details",11);
        intent.putExtra("launched.from",source);
        return intent;
    }
    
    /**
     * Converts a byte count to megabytes with at most two decimals and appends the localized unit.
     * For example, 3,670,016 bytes gives 3.5, and 1,000,000 bytes gives 0.95, since 1,000,000 /
     * 1,048,576 = 0.9537. It receives either a parsed file_size value or a file length.
     */
    private String getBookSizeText(double bookSize) {
    	String unit = getResources().getString(ResourceIds.hybrid_item_details_size_unit);
    	return (new DecimalFormat("#.##")).format(bookSize / (1024 * 1024)) + unit;
    }
    
            
    /**
     * Switches the hosting SonyViewPagerActivity into book-details mode. activity was cached in
     * onCreateView, which runs before this callback; hosts of any other type are left untouched.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        LogAdapter.verbose(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if((activity!=null)&&(activity instanceof SonyViewPagerActivity))
        {
            ((SonyViewPagerActivity)activity).setBookItemDetailsMode(true);
        }
    }

    /**
     * Rebuilds the page in place instead of recreating the fragment. The old children are removed
     * first because inflate appends into container; without that step two copies of the layout
     * would stack. The view fields are then bound again and filled from the current book, which
     * may be null and then produces the unavailable state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAdapter.verbose(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        try {
            if(container!=null)
            {
                container.removeAllViews();
            }
        } catch (Exception e) {
            LogAdapter.warn(TAG, "  -- removeAllViews() encountered an exception");
        }
        initializeContainerAndViewReferences();
        setBookDetails(container, book);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        
        /*
         * Try to retrieve the LibView Section information. 
         */
        int libViewSectionTemp = 100;
        // Without arguments the section stays 100, which selects recommendations. With arguments
        // but no "LibView Section" key, Bundle.getInt returns 0. That matches none of 100, 101 or
        // 102, so the page treats the item as a library book.
        Bundle args = getArguments();
        if(args!=null)
        {
            libViewSectionTemp = args.getInt("LibView Section");
        }
        
        this.fromRecommendations = (libViewSectionTemp == 100);
        this.fromFreeBooks = (libViewSectionTemp == 101);
        this.fromNewPublications = (libViewSectionTemp == 102);
        this.isLibraryBook = (this.fromRecommendations || this.fromFreeBooks || fromNewPublications) ? false : true;

        // The instance is not retained across activity recreation, so the flags and the book are
        // rebuilt from the arguments and the database each time.
        setRetainInstance(false);
    }

    @SuppressLint("MissingPermission")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreateView");
        
        // The fragment makes its own root instead of inflating into the supplied parent, so
        // onConfigurationChanged can later clear and refill the same root.
        this.container = new LinearLayout(getParentActivity());
        ViewGroup.LayoutParams containerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(containerLayoutParams);
        
        // Cached for later callbacks such as menu invalidation, dialogs and toasts. It stays set
        // after the view is destroyed.
        activity = (AppCompatActivity)getActivity();

        this.analytics = FirebaseAnalytics.getInstance(activity);

        initializeContainerAndViewReferences();
        return this.container;
    }
    
    /**
     * Inflates with container as the attach root, so the layout becomes its child, then looks up
     * every view. It must run after container has been created.
     */
    private void initializeContainerAndViewReferences() {
    	activity.getLayoutInflater().inflate(LayoutIds.hybrid_item_details, this.container);
        initializeViewReferences(this.container);
    }
    
    /**
     * Binds every view field by id, so ids missing from the layout leave those fields null. It
     * also attaches the refresh listener and a scroll listener that decides when pull-to-refresh
     * is allowed.
     */
    private void initializeViewReferences(View v) {
        this.bookIcon = (ImageView) v.findViewById(ViewIds.book_icon);
        this.statusTag = (TextView) v.findViewById(ViewIds.textview_statustag);
        this.statusText = (TextView) v.findViewById(ViewIds.textview_statustext);
        this.title = (TextView) v.findViewById(ViewIds.textview_title);
        this.description = (TextView) v.findViewById(ViewIds.textview_description);
        this.author = (TextView) v.findViewById(ViewIds.textview_author);
        this.priceContainer = (LinearLayout) v.findViewById(ViewIds.layout_price_container);
        this.priceTag = (TextView) v.findViewById(ViewIds.textview_price_tag);
        this.totalPrice = (TextView) v.findViewById(ViewIds.textview_total_price);
        this.readingPeriodEnd = (TextView) v.findViewById(ViewIds.itemdetails_tv_reading_period_end);
        this.readingPeriodEndLayout = (ViewGroup) v.findViewById(ViewIds.itemdetails_layout_reading_period_end);        
        this.awards = (TextView) v.findViewById(ViewIds.textview_awards);
        this.lastReadLabel = (TextView) v.findViewById(ViewIds.textview_last_read_label);
        this.lastRead = (TextView) v.findViewById(ViewIds.textview_last_read);
        this.percentRead = (TextView) v.findViewById(ViewIds.textview_percent_read);
        this.percentReadFixedText = (TextView) v.findViewById(ViewIds.textview_percent_read_fixed_text);
        this.format = (TextView) v.findViewById(ViewIds.textview_format);
        this.size = (TextView) v.findViewById(ViewIds.textview_size);
        this.downloadLocationLabel = (TextView) v.findViewById(ViewIds.textview_download_location_label);
        this.downloadLocation = (TextView) v.findViewById(ViewIds.textview_download_location);
        this.formatSeparator = (TextView) v.findViewById(ViewIds.textview_format_separator);
        this.lastReadSeparator = (TextView) v.findViewById(ViewIds.textview_last_read_separator);
        this.unlinkedWarning = (ViewGroup) v.findViewById(ViewIds.unlinked_warning);
        this.messageArea = (TextView) v.findViewById(ViewIds.textview_msgarea);

        this.readButton = (Button) v.findViewById(ViewIds.button_hybrid_item_details_read);
        this.readOnlineButton = (Button) v.findViewById(ViewIds.button_hybrid_item_details_read_online);
        this.enhancedContentIcon = (ImageView) v.findViewById(ViewIds.enhanced_content_icon);
        this.purchaseLaterButton = (Button) v.findViewById(ViewIds.button_hybrid_item_details_purchased_later);
        this.paidVersionButton = (Button) v.findViewById(ViewIds.button_hybrid_item_details_paidverinfo);
        
        /*
         * Setup Swipe Refresh Layout and wire up OnRefreshListener
         */
        this.swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(ViewIds.swipelayout);
        // swipeRefreshLayout and scrollView are used immediately, so the inflated layout must
        // contain both.
        this.swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        this.scrollView = (ScrollView) v.findViewById(ViewIds.scrollview_item_details);
        // Allows pull-to-refresh only while the page is scrolled to the very top, so a swipe in
        // mid-page scrolls instead of refreshing. For example, scrollY 0 enables it and scrollY
        // 120 disables it. This applies only to purchased books; for unpurchased ones
        // setBookDetails turns refresh off and this listener leaves it off.
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener(){
			@Override
			public void onScrollChanged() {
				if(ItemDetailsFragment.this.book!=null && ItemDetailsFragment.this.book.isIs_purchased()) {
			        int scrollY = ItemDetailsFragment.this.scrollView.getScrollY(); //for verticalScrollView
	    	        ItemDetailsFragment.this.swipeRefreshLayout.setEnabled(scrollY == 0);
	    	        String logStr = "scrollView: " + ItemDetailsFragment.this.title.getText() + " - scrollY: " + scrollY;
	    	        LogAdapter.verbose(TAG, logStr);
				}
			}        	
        });
        
        // Gives the cover the transition name "bookThumbnail" for shared-element transitions.
        this.bookIcon.setTransitionName("bookThumbnail");
    }
    
    /**
     * Pull-to-refresh handler; it returns early when the fragment is detached. When online, it
     * queues an ExternalTask of type 7 whose object is a Bundle with a one-element "contentIdList"
     * holding the book's entitlement id, and the spinner stays until onEntitlementsProcessFinish
     * or onEntitlementsProcessTerminated runs. When offline, it clears the spinner at once and
     * shows the network-unavailable toast.
     */
    public final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
        	final Activity activity = ItemDetailsFragment.this.getActivity();
        	if (activity == null) {
        		return;
        	}
			if (Network.isNetworkConnected(activity)) {
				ArrayList<String> contentIdList = new ArrayList<String>();
				contentIdList.add(book.getEntitlement_book_id());
				ExternalTask task = new ExternalTask(7);
				Bundle contentIdBundle = new Bundle();
				contentIdBundle.putStringArrayList("contentIdList", contentIdList);
				task.setObj(contentIdBundle);
				ExternalTaskScheduler.getInstance().addTask(task);
			} else {
				hideRefreshIconFor(ItemDetailsFragment.this);
	            GuiOperations.showTextToastOnUiThread(activity, activity.getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
			}
        }
    };

    /**
     * Read Now is offered only for a book with a local storage path, and only when the page was
     * not opened from the reading view or the legacy viewer (flags from the base fragment). For
     * example, a non-empty path with both flags false gives true; an empty path gives false
     * whatever the flags are.
     */
    private boolean isReadNowVisible(Book book) {
    	LogAdapter.verbose(TAG, "isReadNowVisible()");
    	boolean isVisible;
    	// When launched from reading view or legacy viewer, disable the read now button 
    	if (book != null && !legacyView && !readingView && !TextUtils.isEmpty(book.getStorage_path())) {
    		LogAdapter.verbose(TAG, "  -- Launched from Legacy: " + legacyView + ", Launched from Reading View: " + readingView + ", Book Storage Path: " + book.getStorage_path());
    		isVisible = true;
    	} else {
    		isVisible = false;
    	}
    	
	    BooleanLogger.log("  -- isReadNowVisible: ", TAG, isVisible);
	    return isVisible;
    }
    
    /**
     * Releases the menu handler; a later getMenuActionItemHandler call would create a new one.
     */
    @Override
    public void onDestroy() {
        if(this.actionModeHandler != null) {
            this.actionModeHandler.cleanup();
        }
        this.actionModeHandler = null;
        super.onDestroy();
    }
    
    /**
     * Loads the book if onStop cleared it, fills the views when they exist, and then starts
     * observing database changes. The forced-update entry is added after the load, so it uses the
     * current book's primary key; a null book skips it. invalidateOptionsMenu asks the host
     * activity to rebuild its menu for the loaded book.
     */
    @Override
    public void onStart() {
        LogAdapter.verbose(TAG, "onStart");
        super.onStart();
        if(this.book == null) {
            readBookFromDb();
        }
        if(this.bookIcon != null) { // bookIcon is instantiated when the fragment view is created.
            setBookDetails(this.container, this.book);
        }
        if(this.book != null) {
            this.bookDbOperation = BookDbOperation.getInstance();
            bookDbOperation.addForceUpdateForBook(this.book.getPrimaryKey());
        }
        // Registers with argument 1; onStop unregisters the same pair, so update() runs only while
        // the fragment is started.
        DbListener.getInstance().registerObserver(this, 1);
        
        this.activity.invalidateOptionsMenu();
    }

    /**
     * Undoes onStart. It stops observing and drops the forced update, but only when both the book
     * and the operation handle exist. It then clears the drawables held by the two image views and
     * nulls book so the next onStart reads it again.
     */
    @Override
    public void onStop(){
        LogAdapter.verbose(TAG, "onStop");
        DbListener.getInstance().unRegisterObserver(this, 1);

        if((this.book != null) && (this.bookDbOperation!=null)) {
            bookDbOperation.removeForceUpdateForBook(this.book.getPrimaryKey());
        }
        this.bookDbOperation = null;
        
    	 /*
    	  * Release Bitmap references
    	  */
        if(this.bookIcon != null) {
        	this.bookIcon.setImageDrawable(null);
        	this.bookIcon.destroyDrawingCache();
	    }
        
        if(this.enhancedContentIcon != null) {
            this.enhancedContentIcon.setImageDrawable(null);
            this.enhancedContentIcon.destroyDrawingCache();
        }
        this.book = null;
       
        super.onStop();    	
    }
    
    @Override
    public int getFragmentState() {
        return 0;
    }

    /**
     * Returns fragmentName, which readBookFromDb sets to the book title once a book is found.
     */
    @Override
    public String getTitle() {
        return getFragmentName();
    }
    
    /**
     * Does nothing; the page is redrawn by update() and onConfigurationChanged instead.
     */
    @Override
    public void refreshFragment() {
    }

    @Override
    public void updateNotificationIcon(Menu menu) {
    }

    /**
     * Handles share and add-to-collection, and reports every item as handled, including ids it
     * does not recognise. A missing focus is only logged, not enforced.
     */
    @Override
    public boolean handleOnOptionsItemSelected(MenuItem menuitem, Menu menu) {

        if(!isInFocus()) {
            LogAdapter.warn(TAG, "handleOnOptionsItemSelected -- Not in focus - please check!.");
        }

        boolean isOptionHandled = true;
        LogAdapter.verbose(TAG, "handleOnOptionItemSelected()");
        
        // The handler is fetched for every item, which also resets its context, although only
        // add-to-collection uses it.
        ActionModeMultiSelectHandler handler = getMenuActionItemHandler();
        
        if(menuitem.getItemId() == ViewIds.actionbar_share) {
            /*
             *  Handle bookInfo Sharing
             */
            ActionModeMultiSelectHandler.shareItem(this.book, this, 1);
            // The analytics source for sharing is the first match in this order: section 0 gives
            // viewer, then recommendations, free books, new publications, and otherwise the
            // library section name. For example, a library book in any section other than 0 logs
            // book_details followed by that section's name.
            if (analytics != null) {
                Bundle params = new Bundle();
                if (this.section == 0) {
                    params.putString("source", "book_details(viewer)");
                } else if (fromRecommendations) {
                    params.putString("source", "book_details(recommendations)");
                } else if (fromFreeBooks) {
                    params.putString("source", "book_details(free_books)");
                } else if (fromNewPublications) {
                    params.putString("source", "book_details(new_publications)");
                } else {
                    String sectionTitle = LibraryViewConstants.getSectionName(section);
                    params.putString("source", "book_details(" + sectionTitle + ")");
                }
                analytics.logEvent("select_share", params);
                LogAdapter.verbose(TAG, "FA event: select_share (source=" + params.getString("source") + ")");
            }
        }
        else if(menuitem.getItemId() == ViewIds.actionbar_add_to_collection) {
            handler.prepareAddToCollectionUIData(this.book);
            if (analytics != null) {
                Bundle params = new Bundle();
                params.putString("source", "book_details");
                analytics.logEvent("add_to_collection", params);
                LogAdapter.verbose(TAG, "FA event: add_to_collection (source=book_details)");
            }
            
        }

        return isOptionHandled;
    }

    /**
     * Creates the handler once and reuses it until onDestroy. Every call points it at the cached
     * activity.
     */
    public ActionModeMultiSelectHandler getMenuActionItemHandler() {
        if(this.actionModeHandler == null) {
            this.actionModeHandler = new ActionModeMultiSelectHandler();
        }
        this.actionModeHandler.setContext(this.activity);
        return this.actionModeHandler;
    }

    /**
     * Rebuilds the menu from scratch on each call: it clears the menu, loads the book if missing,
     * and then asks ActionBarManager for menu 3 for content-owner library books or menu 2
     * otherwise. Non-library books always lose add-to-collection; library books lose it only when
     * isEntitlementHelper is true. A null book leaves the menu empty.
     */
    @Override
    public boolean handleOnPrepareOptionsMenu(Menu menu) {
        boolean isOptionHandled = true;
        if(!isInFocus()) {
            LogAdapter.warn(TAG, "handleOnPrepareOptionsMenu -- Not in focus - please check!.");
        }
        LogAdapter.verbose(TAG, "handleOnPrepareOptionsMenu(): getFragmentName(): " + getFragmentName());
        this.menu = menu;
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (book==null) {
            readBookFromDb();
        }
        if (book!=null) {
            if (isLibraryBook) {
                if (book.isContentOwner_NotEntitlement()) {            
                    ActionBarManager.getInstance().onCreateOptionsMenu(3, menu);
                } else {            
                    ActionBarManager.getInstance().onCreateOptionsMenu(2, menu);
                    MenuItem addToCollection = menu.findItem(ViewIds.actionbar_add_to_collection);
                    if (addToCollection != null) { 
                        if (book.isEntitlementHelper()) {
                            menu.removeItem(ViewIds.actionbar_add_to_collection);
                        }
                    }    
                }
                // Delete-outdated is shown only while the database reports at least one unlinked
                // content, so each menu preparation runs that query.
                MenuItem deleteOutdatedItem = menu.findItem(ViewIds.actionbar_delete_outdated);
                if (deleteOutdatedItem != null) {
                    if (BookDbOperation.getInstance().getUnlinkedContents().isEmpty()) {
                        deleteOutdatedItem.setVisible(false);
                    } else {
                        deleteOutdatedItem.setVisible(true);
                    }
                }
                
            } else {
                ActionBarManager.getInstance().onCreateOptionsMenu(2, menu);
                MenuItem addToCollection = menu.findItem(ViewIds.actionbar_add_to_collection);
                if (addToCollection != null) {
                    menu.removeItem(ViewIds.actionbar_add_to_collection);
                }
            }
        }
        return isOptionHandled;
    }

    /**
     * Fills every view from book. The order of steps matters: the accrual check first rewrites the
     * source flags, and the read-online and section blocks read those flags later. The section
     * blocks at the end can override labels set earlier; for example, the unpurchased branch
     * resets the read-online text. A null book switches the page to an unavailable state and
     * clears the menu.
     */
    private void setBookDetails(View containerView, Book book) {
        LogAdapter.verbose(TAG, "initialize:setBookDetails");
        if (book!=null) {
        	// Unpurchased books never allow pull-to-refresh, because the scroll listener only
        	// re-enables it for purchased books.
        	if (!book.isIs_purchased()) {
                this.swipeRefreshLayout.setEnabled(false);
        	}
            String accrualMethod = book.getAccrual_method();
            // An unpurchased accrual method overrides the section the page was opened from, so the
            // later branches treat the book as unpurchased rather than as library or store
            // content.
            if (accrualMethod.equals("unpurchased")) {
                this.fromRecommendations = false;
                this.fromFreeBooks = false;
                this.fromNewPublications = false;
                this.isLibraryBook = false;
                this.fromUnpurchased = true;
            }
            
            // Asks for a 600 by 800 thumbnail and falls back to the default cover when none is
            // returned.
            Drawable thumbnail = book.getDrawable(this.activity, 600, 800);
            
            if(thumbnail == null) {
                thumbnail = DefaultThumbnails.getDefault();
            }
            this.bookIcon.setImageDrawable(thumbnail);
        	
            this.title.setText(book.getTitle());
            // Turns HTML line breaks into newlines and strips bold tags. Matching ignores case and
            // allows spaces or a slash, so "One<BR/>Two <b>Three</b>" becomes "One", a newline,
            // then "Two Three". Other tags stay as plain text.
            this.description.setText(book.getShort_desc().replaceAll("(?i)<br */?>", "\n").replaceAll("(?i)</?b *>", ""));
            String authors;
            // Magazines show the publisher. Other books show all authors with newline separators
            // turned into commas, so "A\nB" becomes "A, B".
            if ("magazine".equals(book.getBookType())) {
            	authors = book.getPublisher();
            } else {
	            authors = book.getAllAuthors();
	            LogAdapter.verbose(TAG, "convert separator for J");
	            authors = authors.replaceAll("\n", ", ");
            }
            this.author.setText(authors);
                        
            // An empty end hides the reading-period row. Otherwise the end is shown one minute
            // early, so a period ending exactly at midnight reads as the last minute of the
            // previous day. A negative remaining time sets expired, appends a red expired label
            // rendered through Html.fromHtml, and later hides the read-online button. A parse
            // failure is logged, leaves the text unchanged and leaves expired false.
            String readingPeriodEndString = book.getReadingPeriod_end();
            boolean expired = false;
            if(TextUtils.isEmpty(readingPeriodEndString)) {
            	// hide period end
                if (this.readingPeriodEndLayout != null) {
                	this.readingPeriodEndLayout.setVisibility(View.GONE);
                }
            } else {
            	
    			try {
                    Date expirationDate = TimeUtil.stringToDate(readingPeriodEndString);

                    // Show the last minute of the reading period
                    Calendar calculatedDate = Calendar.getInstance();
                    calculatedDate.setTime(expirationDate);
                    calculatedDate.add(Calendar.MINUTE, -1);

                    String dateStr = (String)DateFormat.format("yyyy/MM/dd kk:mm", calculatedDate.getTime());

    				long remainingMilliseconds = TimeUtil.getTimeDiffFromNow(readingPeriodEndString);
                    if (remainingMilliseconds < 0) {
                    	expired = true;
                    	dateStr += "<font color=\"Red\"> (" + getString(ResourceIds.STR_EXPIRED) + ")</font>";
                    }

                	Spanned htmlStr = Html.fromHtml(dateStr);
                	
                    LogAdapter.debug(TAG, "reading period end: " + dateStr);
                	this.readingPeriodEnd.setText(htmlStr);
                    
    			} catch (ParseException e) {
    				LogAdapter.error(TAG, "Unable to parse date: " + readingPeriodEndString, e);
    			}
            }
            
            
            // The single-line awards text is shown when any awards exist; otherwise the row is
            // hidden.
            if (book.getAllAwards().length() > 0) {
                this.awards.setText(book.getAllAwardsInSingleLine());
            }
            else {
                this.awards.setVisibility(View.GONE);
            }
            
            String absolutePath = book.getAbsolutePath(ClientConfigMgr.getAppContext());
            LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + absolutePath);
            String bookFormat = "";
            
            /*
             * Retrieve the book format string from mime type (metadata)
             */
            if(!TextUtils.isEmpty(absolutePath)) {
                Resources resources = ReaderApp.instance.getApplicationContext().getResources();
                resources.getString(ResourceIds.hybrid_book_format_epub);
                // The format is read from the database record found by absolute path. If that
                // record has none, it is taken from the file's dc:format metadata, or from the
                // MIME type when that is empty, and written back with update so a found value is
                // reused next time. The raw value is then mapped to a localized label, and
                // unrecognised values are shown as they are. A missing record or an empty path
                // leaves the format empty and hides it.
                Book bookByPath = BookDbOperation.getInstance().getBookByAbsolutePath(absolutePath);
                if (bookByPath != null) {
                    bookFormat = bookByPath.getBookFormat();
                    String mimeType = BookUtils.getMimeType(absolutePath);
                    LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + bookFormat);
                    if (TextUtils.isEmpty(bookFormat)) {
                        ThumbMeta.Metadata metadata = ThumbMeta.metadata(ClientConfigMgr.getAppContext(), absolutePath, mimeType, null);
                        LogAdapter.verbose("BookUtils", "getBookFormatFromPath: mimeType: " + mimeType + ", metadata: " + metadata);
                        if (metadata != null) {
                            String dcFormat = metadata.getElementAtIndex("dc:format", 0);
                            LogAdapter.verbose("BookUtils", "getBookFormatFromPath: dc:format: " + dcFormat);
                            if (!TextUtils.isEmpty(dcFormat)) {
                                bookFormat = dcFormat;
                            } else if (!TextUtils.isEmpty(mimeType)) {
                                bookFormat = mimeType;
                            }
                            bookByPath.setBookFormat(bookFormat);
                            BookDbOperation.getInstance().update(bookByPath, true);
                        }
                    }
                    if ("application/epub+zip".equals(bookFormat)) {
                        bookFormat = resources.getString(ResourceIds.hybrid_book_format_epub);
                    } else if ("application/x-dotbook".equals(bookFormat)) {
                        bookFormat = resources.getString(ResourceIds.hybrid_book_format_book);
                    } else if ("application/xmdf".equals(bookFormat)) {
                        bookFormat = resources.getString(ResourceIds.hybrid_book_format_zbf);
                    } else if ("application/pdf".equals(bookFormat) || "application/pdf".equals(mimeType)) {
                        bookFormat = resources.getString(ResourceIds.hybrid_book_format_pdf);
                    } else if ("application/cbz".equals(bookFormat)) {
                        bookFormat = resources.getString(ResourceIds.STR_HYBRID_BOOK_FORMAT_CBZ);
                    } else if ("application/zip".equals(bookFormat)) {
                        bookFormat = resources.getString(ResourceIds.STR_HYBRID_BOOK_FORMAT_ZIP);
                    }
                    DebugLogger.log("getBookFormatFromPath: return: ", bookFormat, "BookUtils");
                }
            }
            
            /*
             *  NULL or empty string will clear the book format display
             */
            if (TextUtils.isEmpty(bookFormat)) {
                LogAdapter.verbose(TAG, "Clearing book format labels and separator");
                setTextViewVisibility(false, this.format, this.formatSeparator);
            }
            else {
                setTextViewVisibility(true, this.format, this.formatSeparator);
                this.format.setText(bookFormat);
            }
            
            // Enhanced and read-along content each get their own badge; any other value hides the
            // badge.
            String enhancedContent = book.getEnhancedContent();
            if (enhancedContent.equals("enhanced")) {
            	this.enhancedContentIcon.setImageDrawable(getResources().getDrawable(DrawableIds.cm_ic_enhanced));
            } else if (enhancedContent.equals("read-along")) {
            	this.enhancedContentIcon.setImageDrawable(getResources().getDrawable(DrawableIds.cm_ic_read_along));
            } else {
                this.enhancedContentIcon.setVisibility(View.GONE);
            }
            
            // Without a local path the size comes from the book's file_size string; with one it is
            // the real file length. A zero or missing size hides the size and the format
            // separator. Any exception, such as a non-numeric file_size, does the same. For
            // example, file_size "2097152" shows 2 followed by the unit.
            try {
            	
            	if (TextUtils.isEmpty(absolutePath)) {
            		if (!TextUtils.isEmpty(book.getFile_size()) && Double.valueOf(book.getFile_size()) > 0d) {
            			// Without a local path, use the file size from the book data
            			this.size.setText(getBookSizeText(Double.valueOf(book.getFile_size())));
            			setTextViewVisibility(true, this.size);
            		} else {
                        setTextViewVisibility(false, this.size, this.formatSeparator);
            		}
            	} else {
	                File file = new File(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
	                long len = file.length();
	                if (len>0) {
	                	this.size.setText(getBookSizeText(len));
	                    setTextViewVisibility(true, this.size);
	                } else {
	                	// This covers the scenarios where the book is not available in the local storage
	                    setTextViewVisibility(false, this.size, this.formatSeparator);
	                }
            	}
            }
            
            catch (Exception e) {
                setTextViewVisibility(false, this.size, this.formatSeparator);
            }
            
            // Last read appears only for a modified timestamp, formatted relative to now. An
            // unmodified timestamp or an empty result hides the whole last-read group, including
            // the percentage.
            Timestamp lastReadTimestamp = book.getModifieddate();
            String lastRead;
            if(!Book.isTimestampUnmodified(lastReadTimestamp)) {
                lastRead = RelativeDateFormatter.format(getParentActivity(), lastReadTimestamp);
            }else{
                lastRead = null;
            }
            if (TextUtils.isEmpty(lastRead)) {
            	/*
            	 * Last read timestamp could not be retrieved
            	 */
                LogAdapter.verbose(TAG, "Clearing Last read labels and separator");
                setTextViewVisibility(false, this.lastRead, this.lastReadLabel, this.lastReadSeparator, this.percentRead, this.percentReadFixedText);
            }
            else {
            	
            	/*
            	 * Set the time stamp for last read along with the read percentage
            	 */
                setTextViewVisibility(true, this.lastRead, this.lastReadLabel, this.lastReadSeparator, this.percentRead, this.percentReadFixedText);
            	this.lastRead.setText(lastRead);
            	// The read level is shown as its plain string value next to the fixed percent
            	// text.
            	this.percentRead.setText(book.getRead_level()+"");
                
            }
            /*
             * The download location is shown only for stored books
             * that are not being downloaded
             */
	        String bookState = book.getBook_state();
	        // The download location needs legacy storage and a stored path. It is hidden while the
	        // book state is "downloadingprogress" or "download". Storage id 0 shows internal; any
	        // other id shows external.
	        boolean isExternalStorageAvailable = StorageUtil.isLegacyStorage(ClientConfigMgr.getAppContext()) &&
	        									TextUtils.isEmpty(book.getStorage_path()) == false;
	        if ( ("downloadingprogress".equals(bookState) || "download".equals(bookState)) || isExternalStorageAvailable == false)
	            {
	               this.downloadLocationLabel.setVisibility(View.GONE);	             
	               this.downloadLocation.setVisibility(View.GONE);	             
	            }
	         else {
	               this.downloadLocationLabel.setVisibility(View.VISIBLE);	               
	               this.downloadLocation.setVisibility(View.VISIBLE);

	               if (book.getStorage_id() == 0)
	               	{
	               	 this.downloadLocation.setText(ResourceIds.STR_DL_LOC_INTERNAL);
	               	}
	               else
	               	{
	               	this.downloadLocation.setText(ResourceIds.STR_DL_LOC_EXTERNAL);		           	   	
	               	}
	         }
            
            // The listener is attached only when the warning is visible. A tap opens the region's
            // "formatChangeFAQ" URL in WebStoreActivity.
            if (this.unlinkedWarning!=null) {
                if (book.isContentOwner_Unlinked()) {
                    this.unlinkedWarning.setVisibility(View.VISIBLE);
                    this.unlinkedWarning.setOnClickListener(new View.OnClickListener() {
                    	@Override
                    	public void onClick(View view) {
                    		String url = RegionSettingsFactory.getInstance().getStringValue("formatChangeFAQ");
                    		WebStoreActivity.launchUrl(getParentActivity(), url);
                    	}
                    	
                    });
                } else {
                    this.unlinkedWarning.setVisibility(View.GONE);
                }
            }
            
            // Tapping Read Now closes this page when it was opened from a reader. Otherwise it
            // launches the reader at the book's absolute path and logs an open event, whose play
            // type is LimitedTime for books with a reading-period end. ReaderActivityBusyException
            // is ignored, so a tap while the reader is busy opens nothing and logs nothing.
            if (this.readButton != null) {
            	if (isReadNowVisible(book)) {
	                LogAdapter.verbose(TAG, "Read Now button is VISIBLE.");
	                this.readButton.setVisibility(View.VISIBLE);
	                this.readButton.setOnClickListener(new View.OnClickListener(){
	
						@Override
	                    public void onClick(View view) {
			            if (readingView || legacyView) {
			                getParentActivity().finish();
			            } else {
		                    Context appContext = ClientConfigMgr.getAppContext();
		                    String absolutePath = book.getAbsolutePath(appContext);
		                    try {
		                        ReadingActivityLauncher.launchBookReadingActivity2(getParentActivity(), book, absolutePath, 0, false);
		                        if (analytics != null) {
		                            Bundle params = new Bundle();
		                            params.putString("source", ItemDetailsFragment.this.searchResultView
		                                    ? "search_result" : "purchased_books");
		                            params.putString("contentPath", absolutePath);
		                            params.putString("contentId", book.getBookid());
		                            params.putString("contentPlayType", TextUtils.isEmpty(book.getReadingPeriod_end())
		                                    ? "Regular" : "LimitedTime");
		                            analytics.logEvent("open_book_from_bookinfo", params);
		                            LogAdapter.verbose(TAG, "FA event: open_book_from_bookinfo (source="
		                                    + params.getString("source") + ")");
		                        }
		                    } catch (final ReaderActivityBusyException e) {
		                        // swallow the exception
		                    }
	                    }
	                        
	                    }
	                });
            	} else {
                	LogAdapter.verbose(TAG, "Read Now button is GONE.");
            		this.readButton.setVisibility(View.GONE);
            	}
            }
            else {
                LogAdapter.warn(TAG, "Read now button NOT present in the inflated layout!");
            }
            
            // Read online needs an unexpired book with a streaming URL. The label is preview for
            // recommendations and for store items without a main URL, and read online otherwise.
            // The unpurchased branch further down may overwrite it.
            if (this.readOnlineButton != null) {
                    // hide the read online button when the reading period has expired
                    if (expired == false && book.getWeb_streaming().length()>0) {
                        LogAdapter.verbose(TAG, "Read online button is VISIBLE.");
                        if (!fromRecommendations) {
                        	if (this.rsItem != null && TextUtils.isEmpty(this.rsItem.getMainURL())) {
		                    	this.readOnlineButton.setText(ResourceIds.STR_BOOK_PREVIEW);
                        	} else {
                        		this.readOnlineButton.setText(ResourceIds.STR_READ_ONLINE);
		                    }
                        } else {
                        	this.readOnlineButton.setText(ResourceIds.STR_BOOK_PREVIEW);
                        }
                        this.readOnlineButton.setVisibility(View.VISIBLE);
                        // On click the streaming URL is read again from the book and opened; an
                        // empty URL does nothing. The analytics event depends on the source.
                        // Recommendations always log a preview. New publications log full
                        // streaming only when the store price is 0, and unpurchased books only
                        // when their state is free. Every other source logs as free books, with a
                        // type taken from the format or the path extension: "x/y.epub" gives
                        // "epub", and a path without a dot gives the whole path.
                        readOnlineButton.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                final String webStreamingUrl = book.getWeb_streaming();
                                if(!TextUtils.isEmpty(webStreamingUrl)) {
                                	WebStoreActivity.launchUrl(getParentActivity(), webStreamingUrl);
                                	if (analytics != null) {
	                                    Bundle params = new Bundle();
	                                    String eventName = "open_book_streaming";
	                                    if (fromRecommendations || fromNewPublications || fromUnpurchased) {
	                                        if (fromRecommendations) {
	                                            params.putString("source", "book_details(recommendations)");
	                                            eventName = "open_book_preview_streaming";
	                                        } else if (fromNewPublications) {
	                                            params.putString("source", "book_details(new_publications)");
	                                            if (rsItem != null && rsItem.getApplyPriceIncludeTax() == 0) {
	                                                eventName = "open_book_streaming";
	                                            } else {
	                                                eventName = "open_book_preview_streaming";
	                                            }
	                                        } else if (fromUnpurchased) {
	                                            params.putString("source", "book_details(unpurchased)");
	                                            if (book.getBook_state().equals("free")) {
	                                                eventName = "open_book_streaming";
	                                            } else {
	                                                eventName = "open_book_preview_streaming";
	                                            }
	                                        }
                                    } else {
                                        params.putString("source", "book_details(free_books)");
                                        String contentFormat = book.getBookFormat();
                                        if (!TextUtils.isEmpty(contentFormat)) {
                                            params.putString("type", contentFormat);
                                        } else {
                                            String storagePath = book.getStorage_path();
                                            if (!TextUtils.isEmpty(storagePath)) {
                                                params.putString("type", storagePath.substring(storagePath.lastIndexOf('.') + 1));
                                            }
                                        }
                                    }
                                    params.putString("url", webStreamingUrl);
                                    params.putString("contentId", book.getBookid());
                                    analytics.logEvent(eventName, params);
                                    LogAdapter.verbose(TAG, "FA event: " + eventName + " (source="
                                            + params.getString("source") + ")");
                                }
                            }
                            }
                        });	
                    } else {
	                        LogAdapter.verbose(TAG, "Read online button is GONE.");
		             	this.readOnlineButton.setVisibility(View.GONE);
		             	}                 
            }  

            
            // Recommendations hide all status views and always offer purchase later.
            if (this.fromRecommendations) {
                statusTag.setVisibility(View.GONE);    
                statusText.setVisibility(View.GONE);
                messageArea.setVisibility(View.GONE);
                this.purchaseLaterButton.setVisibility(View.VISIBLE);
                this.purchaseLaterButton.setOnClickListener(new View.OnClickListener() {                    
                    @Override
                    public void onClick(View v) {
                        requestPurchaseLaterAPI();                        
                    }
                });
            }            
            else if (this.fromNewPublications) {
                // For new publications, a promotion end date takes priority over the sales start
                // date. A running promotion shows the on-sale tag and its end date, or the
                // ends-today text when the end formats the same as the current date. An ended
                // promotion, or one whose date fails to parse and so counts as 0, hides the status
                // views.
                if (this.rsItem != null) {
                    Date currentTime = new Date();
                    long currentTm = currentTime.getTime();
                    String releaseText = "";
                    String promoEndTm = this.rsItem.getPromotionEndTm();
                    if (!TextUtils.isEmpty(promoEndTm)) {
                        long promoEndTmVal = 0;
                        Date promoEndDate = null;
                        try {
                            promoEndDate = TimeUtil.stringToDate(promoEndTm);
                            releaseText = (String) DateFormat.format(this.getString(ResourceIds.STR_PROMO_END_DATE), promoEndDate);
                            promoEndTmVal = promoEndDate.getTime();
                        } catch (ParseException e) {
                            promoEndTmVal = 0;
                        }
                        if (currentTm < promoEndTmVal) {
                            statusTag.setText(ResourceIds.STR_ON_SALE);
                            statusTag.setTextColor(this.getResources().getColor(ColorResources.white));
                            statusTag.setBackgroundResource(DrawableIds.rounded_rect_red);
                            statusTag.setVisibility(View.VISIBLE);    
                            priceTag.setText(ResourceIds.STR_SALE_PRICE_TAG);
                            String dateStr = (String) DateFormat.format(this.getString(ResourceIds.STR_PROMO_END_DATE), new Date());
                            if (releaseText.equals(dateStr)) {
                                statusText.setText(ResourceIds.STR_PROMO_END_TODAY);
                            } else {
                                statusText.setText(releaseText);
                            }
                            statusText.setVisibility(View.VISIBLE);
                            messageArea.setVisibility(View.GONE);
                        } else {
                            statusTag.setVisibility(View.GONE);    
                            statusText.setVisibility(View.GONE);
                            messageArea.setVisibility(View.GONE);
                        }
                    } else {
                        // Without a promotion the sales start decides. A future start shows the
                        // yellow tag with the expected date, plus a reservation message when
                        // reservation is offered. A past start within 13 days (13*24*60*60*1000 =
                        // 1,123,200,000 ms) shows the new-release tag with the release date, and
                        // older releases hide the status views. A start that fails to parse
                        // becomes 0, so the elapsed time exceeds the window and everything is
                        // hidden.
                        String salesFrom = this.rsItem.getSalesFrom();
                        String r = "";
                        if (!TextUtils.isEmpty(salesFrom)) {
                            long tempTm = 0;
                            Date tempDate = null;
                            try {
                                tempDate = TimeUtil.stringToDate(salesFrom);
                                r = (String) DateFormat.format(this.getString(ResourceIds.STR_RELEASE_DATE), tempDate);
                                releaseText = (String) DateFormat.format(this.getString(ResourceIds.STR_EXPECTED_RELEASE_DATE), tempDate);
                                tempTm = tempDate.getTime();
                            } catch (ParseException e) {
                                tempTm = 0;
                            }
                            if (currentTm < tempTm) {
                                // Expected Release
                                statusTag.setTextColor(this.getResources().getColor(ColorResources.white));
                                statusTag.setBackgroundResource(DrawableIds.rounded_rect_yellow);
                                statusTag.setVisibility(View.VISIBLE);    
                                statusText.setText(releaseText);
                                statusText.setVisibility(View.VISIBLE);
                                if (this.rsItem.isReservationAvailable()) {
                                    statusTag.setText(ResourceIds.STR_RESERVATION_AVAILABLE);
                                    if (this.rsItem.isReserved()) {
                                        messageArea.setText(ResourceIds.STR_RESERVED_AT_WEBSTORE);
                                    } else {
                                        messageArea.setText(ResourceIds.STR_RESERVATION_AVAILABLE_AT_WEBSTORE);
                                    }
                                    messageArea.setVisibility(View.VISIBLE);
                                } else {
                                    statusTag.setText(ResourceIds.STR_AVAILABLE_SOON);
                                    messageArea.setVisibility(View.GONE);
                                }
                            } else {
                                // New Release
                                long aWeekAgoTm = (13L * 24 * 60 * 60 * 1000);
                                if ((currentTm-tempTm) < aWeekAgoTm) {
                                    statusTag.setText(ResourceIds.STR_NEW_RELEASE);
                                    statusTag.setTextColor(this.getResources().getColor(ColorResources.white));
                                    statusTag.setBackgroundResource(DrawableIds.rounded_rect_blue2);
                                    statusTag.setVisibility(View.VISIBLE);    
                                    statusText.setText(r);
                                    statusText.setVisibility(View.VISIBLE);
                                    messageArea.setVisibility(View.GONE);
                                } else {
                                    statusTag.setVisibility(View.GONE);    
                                    statusText.setVisibility(View.GONE);
                                    messageArea.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            statusTag.setVisibility(View.GONE);    
                            statusText.setVisibility(View.GONE);
                            messageArea.setVisibility(View.GONE);
                        }
                    }
                    
                    // Price
                    int price = this.rsItem.getApplyPriceIncludeTax();
                    // The price block runs after the status logic and overrides it. A price of 0
                    // replaces the tag with free and hides the status text, the price and purchase
                    // later, even during a promotion. A non-zero price shows the amount and a
                    // purchase-later button, which is disabled when the item is already kept and
                    // hidden when it is reserved.
                    if (price == 0) {
                        statusTag.setText(ResourceIds.STR_FREE);  
                        statusTag.setTextColor(this.getResources().getColor(ColorResources.white));
                        statusTag.setBackgroundResource(DrawableIds.rounded_rect_red);
                        statusTag.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);                                    
                        priceContainer.setVisibility(View.GONE);

                        String weburl = this.rsItem.getMainURL();
                        // Which free-content message appears depends on whether the store record
                        // has a main URL.
                        int id = (TextUtils.isEmpty(weburl) ? ResourceIds.STR_THIS_IS_FREE_CONTENTS_MSG : ResourceIds.STR_THIS_IS_FREE_CONTENTS);
                        messageArea.setText(id);
                        messageArea.setVisibility(View.VISIBLE);

                        purchaseLaterButton.setVisibility(View.GONE);
                    } else {
                        String priceValue = String.valueOf(price);
                        totalPrice.setText(priceValue);
                        priceContainer.setVisibility(View.VISIBLE);
                        if (this.rsItem.isExistedInKeepList()) {
                            purchaseLaterButton.setText(ResourceIds.STR_EXISTED_IN_FAVORITE);
                            purchaseLaterButton.setEnabled(false);
                            purchaseLaterButton.setVisibility(View.VISIBLE);
                        } else if (this.rsItem.isReserved()) {
                            purchaseLaterButton.setVisibility(View.GONE);
                        } else {
                            purchaseLaterButton.setText(ResourceIds.STR_PURCHASE_LATER);
                            purchaseLaterButton.setEnabled(true);
                            purchaseLaterButton.setVisibility(View.VISIBLE);
                            purchaseLaterButton.setOnClickListener(new View.OnClickListener() {                    
                                @Override
                                public void onClick(View v) {
                                    requestPurchaseLaterAPI();                        
                                }
                            });
                        }
                    }                
                } else {
                    // Without a store record, the new-publication page shows no status and no
                    // purchase later.
                    statusTag.setVisibility(View.GONE);    
                    statusText.setVisibility(View.GONE);
                    messageArea.setVisibility(View.GONE);
    
                    purchaseLaterButton.setVisibility(View.GONE);
                }
            } else if (this.fromFreeBooks) {
               
                // The paid-version button appears only when the store record names a paid-version
                // AID. A tap opens ReadNextOrReadPrevDetailsActivity with that AID and fixed
                // intent and source extras.
                if (this.rsItem != null) {
                    final String AID = this.rsItem.getPaidVersionAid();
                    if (AID != null) {
                        this.paidVersionButton.setText(ResourceIds.STR_PAID_CONTENT_INFO);
                        this.paidVersionButton.setEnabled(true);
                        this.paidVersionButton.setVisibility(View.VISIBLE);
                        this.paidVersionButton.setOnClickListener(new View.OnClickListener() {                    
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(getActivity(), ReadNextOrReadPrevDetailsActivity.class).putExtra("intentFrom", "BookInfoPaidVer").putExtra("AID", AID).putExtra("Source", "bookinfo_paidver"));
                            }
                        });
                    } else {
                        this.paidVersionButton.setVisibility(View.GONE);
                    }
                } else {
                    this.paidVersionButton.setVisibility(View.GONE);
                }
                
            } else if (fromUnpurchased) {
                // Unpurchased books override the read-online label set earlier. Free state gives
                // read online and no purchase later; any other state gives preview plus purchase
                // later. For free books this branch also makes the online button visible, even if
                // the earlier block hid it.
                statusTag.setVisibility(View.GONE);    
                statusText.setVisibility(View.GONE);
                messageArea.setVisibility(View.GONE);
                if(book.getBook_state().equals("free")) {
                	this.readOnlineButton.setText(ResourceIds.STR_READ_ONLINE);
                    purchaseLaterButton.setVisibility(View.GONE);
                    this.readOnlineButton.setVisibility(View.VISIBLE);
                } else {
                	this.readOnlineButton.setText(ResourceIds.STR_BOOK_PREVIEW);
                    purchaseLaterButton.setText(ResourceIds.STR_PURCHASE_LATER);
                    purchaseLaterButton.setEnabled(true);
                    purchaseLaterButton.setVisibility(View.VISIBLE);
                    purchaseLaterButton.setOnClickListener(new View.OnClickListener() {                    
                        @Override
                        public void onClick(View v) {
                            requestPurchaseLaterAPI();                        
                        }
                    });
                }
                // The price is compared with the exact string "0"; any other string, such as
                // "0.0", is shown as a price.
                String price = book.getPriceIncludeTax();
                if (price.equals("0")) {
                    statusTag.setText(ResourceIds.STR_FREE);  
                    statusTag.setTextColor(this.getResources().getColor(ColorResources.white));
                    statusTag.setBackgroundResource(DrawableIds.rounded_rect_red);
                    statusTag.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);                                    
                    priceContainer.setVisibility(View.GONE);
                    
                    String weburl = book.getWeb_streaming();
                    int id = (TextUtils.isEmpty(weburl) ? ResourceIds.STR_THIS_IS_FREE_CONTENTS_MSG : ResourceIds.STR_THIS_IS_FREE_CONTENTS);
                    messageArea.setText(id);
                    messageArea.setVisibility(View.VISIBLE);
                } else {
                    totalPrice.setText(price);
                    priceContainer.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With no book, every detail row and button is hidden and the title says the book is
            // unavailable. The menu is emptied so no action can target a missing book.
            setTextViewVisibility(false, this.lastRead, this.lastReadLabel, this.lastReadSeparator, this.format, this.formatSeparator, this.size, this.percentRead, this.percentReadFixedText);
            if(this.title != null) {
                this.title.setText("Book information unavailable.");
            }
            
            if(this.readButton != null) {
                this.readButton.setVisibility(View.GONE);
            }

            if(this.readOnlineButton != null) {
                this.readOnlineButton.setVisibility(View.GONE);
            }

            if(this.purchaseLaterButton != null) {
                this.purchaseLaterButton.setVisibility(View.GONE);
            }

            if(this.paidVersionButton != null) {
                this.paidVersionButton.setVisibility(View.GONE);
            }
            
            if(this.menu != null) {
                menu.clear();
            }
            LogAdapter.warn(TAG, "Book details not found!");
        }
    }
    
    /**
     * Sets every non-null view passed to VISIBLE or GONE (never INVISIBLE), so views missing from
     * the layout are skipped. An empty argument list does nothing.
     */
    private void setTextViewVisibility(boolean visibility, TextView... views) {
        LogAdapter.verbose(TAG, "clearTextView()");
        int visibilityValue = visibility ? View.VISIBLE : View.GONE;
        if(views != null && views.length > 0){
            for(View v: views) {
                if(v != null) {
                    v.setVisibility(visibilityValue);
                }
            }
        }
    }

    /**
     * For each given view whose parent is a LinearLayout, zeroes the left margin of the parent's
     * first visible child and stops scanning that parent. For example, with children GONE,
     * VISIBLE, VISIBLE, only the second loses its margin. That child may be a sibling rather than
     * the view passed in.
     */
    private void removeMarginLeftOfFirstSibling(View... views) {
        if(views != null) {
            for(View view: views) {
                if(view.getParent() != null
                        && view.getParent() instanceof LinearLayout) {       
                    LinearLayout viewParent = ((LinearLayout)view.getParent());
                    View viewParentChild;
                    int childCount = viewParent.getChildCount();
                    for(int i = 0; i < childCount; i++) {
                        viewParentChild = viewParent.getChildAt(i);
                        if(viewParentChild != null && viewParentChild.getVisibility() == View.VISIBLE) {
                            if(viewParentChild.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewParentChild.getLayoutParams();
                                layoutParams.leftMargin = 0;
                                viewParentChild.setLayoutParams(layoutParams);
                            }
                            break;
                        }
                    }    
                }
            }                
        }
    }

    /**
     * Loads book from the source the flags choose. With a primary key (itemDetailsBookId from the
     * base fragment) it reads recommendations, the freebooks or newpublications store tables, or
     * the library. Without a key, a legacy-viewer launch looks the book up by bookInfoPath. A
     * found book renames the fragment to its title and updates the title bar when the page is in
     * focus.
     */
    private void readBookFromDb() {
        String logText = null;
        Book objBook = null;
        if(this.itemDetailsBookId != null) {
            LogUtil2.appendAndLog(new StringBuilder("  -- Book Primary Key: "), this.itemDetailsBookId, TAG);
            if (this.fromRecommendations) {
                this.book = RecommendationDbOperation.getInstance().getRecommendationAsABookByPrimaryKey(this.itemDetailsBookId);
                // Recommendation ids are cut to 20 characters for requests and for the favourites
                // key; presence of that key in settingsMap marks the book as a favourite.
                bookId = generateBookAid();
                
                if (!TextUtils.isEmpty(bookId)) {
                    isInFavorites = (ReaderApp.instance.settingsMap.get(bookId)!=null); 
                }
            } else if (this.fromFreeBooks) {
                this.rsItem = RSItemDbOperation.getInstance().getRSItemById(this.itemDetailsBookId, "freebooks");
                // Store rows are turned into a Book so setBookDetails can render them the same way
                // as library entries.
                this.book = RSItemDbOperation.getInstance().makeBookFromRSItem(this.rsItem);
                bookId = this.book.getBookid();
            } else if (this.fromNewPublications) {
                this.rsItem = RSItemDbOperation.getInstance().getRSItemById(this.itemDetailsBookId, "newpublications");
                this.book = RSItemDbOperation.getInstance().makeBookFromRSItem(this.rsItem);
                bookId = this.book.getBookid();
                if (!TextUtils.isEmpty(bookId)) {
                    isInFavorites = (ReaderApp.instance.settingsMap.get(bookId)!=null); 
                }
            } else {
                this.book = BookDbOperation.getInstance().getBookByPrimaryKey(this.itemDetailsBookId);
                bookId = (this.book != null) ? this.book.getBookid() : null;
            }
        } else if(this.legacyView){ 
            objBook = BookDbOperation.getInstance().getBookByAbsolutePath(this.bookInfoPath);
            // A missing path returns with book unchanged, which is null after onStop, so the page
            // shows the unavailable state.
            if (objBook == null) {
                LogAdapter.warn(TAG, "  -- Book not found for path (launch from LegacyViewer): " + this.bookInfoPath);
                return;
            }
            this.book = objBook;
            logText = "  -- Book By Path -- Author: " + this.book.getAuthor() + ", Title: " + this.book.getTitle();
            LogAdapter.verbose(TAG, logText);
        } 
        if (this.book != null) {
            this.fragmentName = this.book.getTitle();
            if (this.isInFocus()) {
                this.updateTitle(this.getParentActivity());
            }
        }
    }

    /**
     * Adds the book to the favourites list on the server. It stops with a toast when the book is
     * already a favourite or the device is offline, and silently when bookId is empty. Otherwise
     * it queues an ExternalTask of type 23 carrying a POST PurchaseLaterIf. The progress dialog is
     * shown before queueing so the completion callback has a dialog to dismiss.
     */
    private void requestPurchaseLaterAPI()
    {    
    	LogAdapter.verbose(TAG, "fetchDetailsData()");
    	Context context = getActivity();
    	if (context == null) {
    		return;
    	}

        if (isInFavorites) {
            GuiOperations.showResourceToastOnUiThread(context, ResourceIds.STR_FAVORITE_ALREADY_ADDED_MSG,
                    Toast.LENGTH_LONG);
            return;
        }
    	if (!Network.isNetworkConnected(context)) {
            GuiOperations.showTextToastOnUiThread(context, context.getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
            return;
    	}
        
        if (!TextUtils.isEmpty(bookId)) {            
            ExternalTask task = new ExternalTask(23);
            final String AID = bookId;
            PurchaseLaterIf.RequestType reqType = PurchaseLaterIf.RequestType.POST;
            PurchaseLaterIf pl = new PurchaseLaterIf(AID, reqType) {
                @Override
                public void onProcessComplete(boolean isSuccess, Object serverResponse) {
                    LogAdapter.verbose(TAG, "onProcessComplete()");
                    hideProgressDialogFor(ItemDetailsFragment.this);
                    String message = "";
                    if (serverResponse instanceof String) {
                        message = (String) serverResponse;
                    }
                    if (ItemDetailsFragment.this.activity != null && !TextUtils.isEmpty(message)) {
                        GuiOperations.showTextToastOnUiThread(ItemDetailsFragment.this.activity, message);
                    }
                    if (isSuccess) {
                        isInFavorites = true;
                        if (!TextUtils.isEmpty(bookId)) {
                            ReaderApp.instance.settingsMap.put(bookId, "");
                        }
                        if(ItemDetailsFragment.this.activity != null) {
                            GuiOperations.showCustomToastOnUiThread(ItemDetailsFragment.this.activity, ResourceIds.STR_ADD_FAVORITE_SUCCESS_MSG);
                        }
                        if ((fromRecommendations || fromNewPublications || fromUnpurchased) && ItemDetailsFragment.this.analytics != null) {
                            Bundle params = new Bundle();
                            if (fromRecommendations) {
                                params.putString("source", "recommendations");
                            } else if (fromNewPublications) {
                                params.putString("source", "new_publications");
                            } else if (fromUnpurchased) {
                                params.putString("source", "unpurchased");
                            }
                            params.putString("contentId", bookId);
                            ItemDetailsFragment.this.analytics.logEvent("add_to_favorites", params);
                            LogAdapter.verbose(TAG, "FA event: add_to_favorites (source=" + params.getString("source") + ")");
                        }
                    }
                }
            };
            task.setObj(pl);

            showProgressDialog();        
            ExternalTaskScheduler.getInstance().addTask(task);
            return;
        } 
    }

    /**
     * Returns null when there is no book, otherwise the id cut to its first 20 characters. For
     * example, a 26-character id keeps characters 0 to 19, and shorter ids are returned whole.
     */
    private String generateBookAid() {
        if(this.book == null) {
            return null;
        }
        String bookId = this.book.getBookid();
        if (bookId.length() > 20) {
            return bookId.substring(0,20);
        }
        return bookId;
    }

    /**
     * Database observer callback. It ignores payloads that are not Books and books whose primary
     * key differs. Opcodes 3 and 258 reload and redraw; opcode 2 closes the host activity. The
     * work runs through runOnUiThread because setBookDetails touches views, and a detached
     * fragment drops the update.
     */
    @Override
    public void update(Observable observable, Object data)  {
        if (data == null) {
            LogAdapter.warn(TAG, "Update for book -- no book object passed!");
            return;
        }
        if(!(data instanceof Book)) {
            LogAdapter.verbose(TAG, "Skipping refresh for objects other than Book");
            return;
        }
        Book objBook = (Book)data;
        String logText = "Update " + objBook.getOpcode() + " " + objBook.getLogString();
        LogAdapter.verbose(TAG, logText);
        int opcode = objBook.getOpcode();
        if ((this.book != null) && (objBook.getPrimaryKey() == this.book.getPrimaryKey())) {
            if ((opcode == 3)
                    || (opcode == 258)) {
                Activity context =  getParentActivity();
                if(context != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readBookFromDb();
                            setBookDetails(container, book);
                        }
                    });
                }
            } else if (opcode == 2) {
                Activity context = getParentActivity();
                if(context != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().finish();
                        }
                    });
                }
            }
            
        }
    }
    
    @Override
    public int getFragmentSection() {
        return 99;
    }

    @Override
    public boolean isEntitlementsProcessing() {
        return false;
    }

    @Override
    public void onEntitlementsProcessStart(String id) { }

    @Override
    public void onEntitlementsProcessFinish(boolean isAnySuccessfullyProcessed) {
        // Finish and termination both do nothing more than stop the pull-to-refresh spinner.
        LogAdapter.debug(TAG, "onEntitlementsProcessFinish() " + this.section);
        hideRefreshIcon();
    }

    @Override
    public void onEntitlementsProcessTerminated() {
        LogAdapter.debug(TAG, "onEntitlementsProcessTerminated() " + this.section);
        hideRefreshIcon();
    }
    
    @Override
    public void onResume() {
        LogAdapter.verbose(TAG, "onResume");
        super.onResume();
        // Registration lasts from onResume to onPause, so entitlement callbacks reach this page
        // only while it is in the foreground.
        GuiOperations.registerEntitlementsProcessListener2(this);
    }
    
    @Override
    public void onPause() {
        LogAdapter.verbose(TAG, "onPause");
        super.onPause();
        GuiOperations.unregisterEntitlementsProcessListener2(this);
    }
    
    /**
     * Stops the spinner inside a Runnable handed to ReaderApp.postToMainThread. A missing layout
     * is skipped, and any exception is logged rather than thrown.
     */
    private void hideRefreshIcon() {
        ReaderApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ItemDetailsFragment.this.swipeRefreshLayout != null) {
                        ItemDetailsFragment.this.swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    ErrorLogUtil.appendAndLogError(e, new StringBuilder("SwipeRefreshLayout.setRefreshing(false)::run : caught exception: "), TAG, e);
                }
            }
        });
    }
    
    /**
     * Static entry point used by the refresh listener object to stop the spinner.
     */
    public static void hideRefreshIconFor(ItemDetailsFragment fragment) {
        fragment.hideRefreshIcon();
    }
        
    /**
     * Shows an indeterminate, non-cancelable favourites progress dialog using the context from
     * LargeScreenHelper.getThemedContext. It keeps the dialog in progressDialog for
     * hideProgressDialog, then calls OrientationUtils.applyOrientation on the activity. When the
     * dialog is dismissed, onDismiss hands orientation back to the user.
     */
    private void showProgressDialog() {
        Context context = LargeScreenHelper.getThemedContext(activity);
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(activity.getString(ResourceIds.STR_FAVORITE_ADD_PROGRESS_MSG));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(new ItemDetailsFragmentClosure9());
        
        this.progressDialog = dialog;
        dialog.show();
        OrientationUtils.applyOrientation(activity);
    }
    
    /**
     * Dismisses the dialog and drops the reference. If dismiss throws, the reference is kept, so a
     * later call tries again.
     */
    private void hideProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (final Exception e) { /* may not be visible (or attached); just ignore */
            }
        }
    }
    
    /**
     * Static entry point used by the purchase-later callback object to close the dialog.
     */
    public static void hideProgressDialogFor(ItemDetailsFragment fragment) {
        fragment.hideProgressDialog();
    }

    /**
     * Sets the requested orientation to SCREEN_ORIENTATION_USER after the progress dialog closes.
     * A missing activity skips this, and a failure only prints a stack trace.
     */
    @Override
    public void onDismiss(DialogInterface arg0) {

        Activity activity = this.activity;
        if(activity == null) {
            return;
        }

        try {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
