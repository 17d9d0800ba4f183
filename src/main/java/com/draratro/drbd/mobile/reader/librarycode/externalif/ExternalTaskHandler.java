/*
 * Dispatches one ExternalTask by its integer type to a per-type worker, first checking login state
 * and device suspension, then, case by case, airplane mode and network connectivity. Execute reads
 * those conditions once and skips tasks that a logged-out or suspended client may not run.
 * Otherwise it builds the matching worker around the task. Some offline branches report failure
 * through the task's payload instead, and the type 12 case feeds new download tasks back into the
 * ExternalTaskScheduler singleton.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Handler;
import android.text.TextUtils;

import app.resources.GuiOperations;

import com.draratro.drbd.java.util.logging.ILogger;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.NotificationListener;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsListener;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsProcessor;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.File;

/**
 * Implementation of a task handler to manage different types of tasks.
 */
public class ExternalTaskHandler {

    /**
     * Shared instance, created on the first getInstance call; it is public and non-final, so it
     * can also be replaced directly or through setInstance.
     */
    public static ExternalTaskHandler instance = null;
    
    private ExternalTaskHandler(){}
    
    public static ExternalTaskHandler getInstance(){
        
        synchronized (ExternalTaskHandler.class) {
            if(instance == null)
                instance = new ExternalTaskHandler();
        }
        return instance;
    }
    
    /**
     * Later getInstance calls return the handler set here; setting null lets the next getInstance
     * build a new one.
     */
    public static void setInstance(ExternalTaskHandler handler){
        instance = handler;
    }
    
    /**
     * Runs one task on the calling thread. A task that fails the login or suspension gate is
     * dropped without any callback, while a few offline branches below report a failure
     * themselves.
     */
    public void Execute(ExternalTask task)
    {
        LogAdapter.verbose("ExternalTaskHandler", "Execute()");
        
        int type = task.getTaskType();
        // Login, network and airplane state are read once here, so every decision in this run uses
        // the same snapshot even if the state changes while a worker runs.
        final boolean isUserLoggedIn = ClientConfigMgr.loggedIn();
        final AppNetworkPreferencesIf networkPref = AppNetworkPreferencesIf.getInstance();
        final boolean isNetworkConnected = networkPref.isConnectedToNetwork();
        final boolean isAirplaneModeOn = networkPref.isAirplaneModeOn();
        
        LogAdapter.verbose("ExternalTaskHandler", "Execute()" +
                "\n task: " + type +
                "\n isUserLoggedIn: " + isUserLoggedIn +
                "\n isNetworkConnected: " + isNetworkConnected +
                "\n isAirplaneModeOn: " + isAirplaneModeOn
        );
        
        // task types other than these may only run for a logged-in user
        boolean isInvalidTaskType = (type > 1) && type != 13 && type != 6 && type != 19 && type != 20 && type != 21 && type != 24 && type != 25 && type != 26 && type != 27;

        // For example, a logged-out user's type 7 task is skipped entirely, while type 13 or 6
        // still proceeds; types 0 and 1 always pass, because only types above 1 can be invalid.
        if (isUserLoggedIn || !isInvalidTaskType)
        {	
            /**
             * If it is suspended , execute only AUTHENTICATE_USER & AUTHORIZE_USER
             */
            
            if ( (ClientConfigMgr.isDeviceSuspended() ) && ( type > 1 ) )
            { 	// only requests for Authentication and Authorization are allowed to run
                // The task is dropped with no notification; a suspended device asking for type 7
                // ends here even when the user is logged in.
                return;
            }

            // Types without a case, such as 9 or 10, reach default and do nothing; most cases only
            // construct a worker object with the task and never read the reference again.
            switch (type)
            {
                case 0:
                    LogAdapter.verbose("ExternalTaskHandler", "AUTHENTICATE_USER" );
                    // Runs without an airplane-mode check, unlike authorization; the second
                    // argument is false here and true in case 1, which is the only difference
                    // between the two calls.
                    HandleAuthentication authentication =new  HandleAuthentication(task,false);
                    break;
                case 1:
                    LogAdapter.verbose("ExternalTaskHandler", "AUTHORIZE_USER");
                    if (!isAirplaneModeOn)
                    {
                        HandleAuthentication authorization =new HandleAuthentication(task,true);
                    }
                    break;
                case 2:
                    LogAdapter.verbose("ExternalTaskHandler", "SYNC_BOOKMARKS");
                    if (!isAirplaneModeOn)
                    {
                        HandleBookmarks bookmarks = new HandleBookmarks(task);
                    }
                    break;
                case 3:
                    LogAdapter.verbose("ExternalTaskHandler", "SYNC_NOTES");
                    break;
                case 4:
                    LogAdapter.verbose("ExternalTaskHandler", "SYNC_HIGHLIGHTS");
                    if (!isAirplaneModeOn )
                    {
                        // Highlights use the same worker class as bookmarks; only the task
                        // differs, its type being 4 instead of 2.
                        HandleBookmarks highlights = new HandleBookmarks(task);
                    }
                    break;
                case 5:
                    LogAdapter.verbose("ExternalTaskHandler", "DEAUTHORIZE_USER");
                    // Deauthorization, like its client-only variant in case 15, starts without
                    // checking airplane mode or connectivity.
                    HandleDeAuthorization deauthorization = new HandleDeAuthorization(task);
                    break;
                case 15:
                    LogAdapter.verbose("ExternalTaskHandler", "DEAUTHORIZE_USER_IN_CLIENT_ONLY");
                    HandleDeAuthorizationInClientOnly deauthorisationclient =  new HandleDeAuthorizationInClientOnly(task);
                    break;
                case 8: 
                    // The payload must be a non-null ReadingPositionIF, because it is cast and
                    // dereferenced for this log line before airplane mode is checked.
                    LogAdapter.verbose(
                            "ExternalTaskHandler",
                            "SYNC_READING_POSITIONS: opcode: " +  ((ReadingPositionIF)task.getObj()).getOpcode());
                    if (!isAirplaneModeOn)
                    {
                        HandleReadingPositions posititons = new HandleReadingPositions(task);
                    }
                    break;
                case 13:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_DOWNLOAD");
                    // Runs with no airplane-mode or network check; the payloads this class builds
                    // for HandleDownload are DownloadMarlinBook objects, as in case 6 and
                    // downloadGoogleBooks.
                    HandleDownload doDownload = new HandleDownload(task);
                    break;
                case 7:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_ENTITLEMENT");
                    if (!isAirplaneModeOn )
                    {
                        // Every entitlement task is given the same singleton listener together
                        // with the task.
                        EntitlementsProcessListener entitlementsProcessListenerImpl = EntitlementsProcessListener.getInstance();                        
                        HandleEntitlement entitlement = new HandleEntitlement(task, entitlementsProcessListenerImpl);
                    }
                    break;
                case 6:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_FULLFILMENT");
                    if (!isAirplaneModeOn)
                    {
                        // The Fullfilment payload is swapped for a DownloadMarlinBook that holds
                        // the same book, so HandleDownload receives the same payload class as in
                        // downloadGoogleBooks; a null payload skips the download entirely.
                        DownloadMarlinBook download =  new DownloadMarlinBook();
                        download.setDownload_type(2);
                        Fullfilment fullfilment = (Fullfilment)task.getObj();
                        if(fullfilment != null) {
                            download.setDownload_book(fullfilment.getBook());
                            task.setObj(download);
                            HandleDownload fullfilmentdownload = new HandleDownload(task);
                        }
                    }
                    else
                    {
                        // Offline path: the book is saved with state download and inserted if not
                        // yet stored, then a no-internet notice goes out through CoreCallBack;
                        // here the payload must be a non-null Fullfilment.
                        Fullfilment fullfilment = (Fullfilment)task.getObj();
                        Book book = fullfilment.getBook();
                        book.setBook_state("download");
                        boolean addIfNotFound = true;
                        BookDbOperation.getInstance().update(book,addIfNotFound);
                        
                        CoreCallBack callback= new CoreCallBack();
                        callback.takeAction(0,WebApiConstants.Notices.NoInternet, WebApiConstants.Errors.NotConnectedToTheInternet ,"");
                    }
                    break;
                case 11:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_RECOMMENDATIONS");
                    // Recommendations need airplane mode off and a network connection, whereas
                    // entitlements above check airplane mode only.
                    if(isAirplaneModeOn == false && isNetworkConnected)
                    {
                        HandleRecommendation handleRecommendation =  new HandleRecommendation(task);
                    }
                    break;
                case 19:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_RSNOTIFICATIONS");
                    // The listener is read before the network test and notified after it either
                    // way, so onUpdateComplete fires even when no request was made; when online,
                    // it fires after the HandleRSNotification constructor returns.
                    NotificationListener nListener = (NotificationListener)task.getObj();
                    if(isAirplaneModeOn == false && isNetworkConnected )
                    {
                        HandleRSNotification handleRsNotification = new HandleRSNotification(task);
                    }
                    if(nListener != null)
                    {
                        nListener.onUpdateComplete();
                    }
                    break;
                case 21:
                	LogAdapter.verbose("ExternalTaskHandler", "GET_RSKEEPLISTS");
                	if(isAirplaneModeOn == false )
                	{
                		if(isNetworkConnected)
                		{
                		}
                	}
                	break;
                
                case 20:
                	LogAdapter.verbose("ExternalTaskHandler", "GET_RSHISTORY");
                	if(isAirplaneModeOn == false )
                	{
                		 
                		if(isNetworkConnected)
                		{
                		}
                	}
                	break;
                	
                case 25: 
                    LogAdapter.verbose("ExternalTaskHandler", "GET_RSITEM_DETAIL");
                if( isAirplaneModeOn == false && isNetworkConnected ) {
                        HandleRSItemDetail handleRSItemDetail = new HandleRSItemDetail(task);
                }
                    break;

                case 26:{
                    LogAdapter.verbose("ExternalTaskHandler", "GET_NEWPUBLICATION_LIST");
                if( isAirplaneModeOn == false && isNetworkConnected ) {
                        // Cases 26 and 27 both build HandleRSBookIdList; only the task's type
                        // separates them.
                        HandleRSBookIdList handleRSBookIdList = new HandleRSBookIdList(task);
                     }
                }
                    break;

                case 14:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_DOWNLOAD_FREE_BOOKS");
                    if( isAirplaneModeOn == false  ) {
                       // The task itself is not passed on; this static call is made whether or not
                       // the network is connected.
                       HandleEntitlement.reqToDownloadFreeBooks();
                    }
                    break;
                	
                case 27: 
                    LogAdapter.verbose("ExternalTaskHandler", "GET_FREEBOOK_LIST");
                	if( isAirplaneModeOn == false && isNetworkConnected ) {
                        HandleRSBookIdList handleFreeBookID = new HandleRSBookIdList(task);
                	}
                	break;
                	
                case 28:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_SERIESEBOOK_LIST");
                    // Runs with no airplane or network check, and type 28 is outside the
                    // logged-out list, so it only reaches here for a logged-in user.
                    HandleSeriesBooksList handleSeriesBooksList = new HandleSeriesBooksList(task);
                    break;
                    
                case 22:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_DETAILED_NOTIFICATION");
                    if (isAirplaneModeOn == false && isNetworkConnected) {
                        HandleDetailedNotification handleDetailedNotification = new HandleDetailedNotification(task);
                    }
                    break;
                    
                
                case 24:
                    if (isAirplaneModeOn == false && isNetworkConnected) {
                        HandleNonPurchesedBook handleNonPurchesedBook = new HandleNonPurchesedBook(task);
                    }
                    break;
                    
                    
                    
                case 12:
                    LogAdapter.verbose("ExternalTaskHandler", "GET_FAILED_GOOGLE_BOOKS");
                    if (isAirplaneModeOn == false) {
                        // Handles no download itself; it queues one new download task per stored
                        // URL, which the scheduler runs later.
                        downloadGoogleBooks();
                     }
                    break;
                    
                
                case 23:
                    LogAdapter.verbose("ExternalTaskHandler", "REQUEST_PURCHASE_LATER");
                    if (isAirplaneModeOn == false && isNetworkConnected)
                    {
                        new HandlePurchaseLater(task);
                    }
                    else
                    {
                        // When offline, a PurchaseLaterIf payload is told the process failed, with
                        // an empty message, so its caller still gets a result; a payload of any
                        // other type gets nothing.
                        Object obj = task.getObj();
                        if (obj instanceof PurchaseLaterIf) 
                        {
                            PurchaseLaterIf purchaseLater = (PurchaseLaterIf) obj;
                            purchaseLater.onProcessComplete(false, "");
                        }
                    }
                    break;
                    
                case 18:
                    LogAdapter.verbose("ExternalTaskHandler", "SONY_REWARDS");
                    if(isAirplaneModeOn == false ) {
                        // The catalog path is the app's data directory plus an xml subfolder, so a
                        // data directory D gives D/xml where the separator is a slash.
                        final String fullAppBaseDir = networkPref.getContext().getApplicationInfo().dataDir;

                        final String sDefaultCatalogPath = new StringBuilder().append(fullAppBaseDir).append(File.separator).append("xml").toString();

                        ILogger logger = LogFactory.instance().createLogger();
                        // The payload must be the rewards listener; cp.run() is a direct call, so
                        // processing happens on the thread executing this task.
                        SonyRewardsListener listener = (SonyRewardsListener)task.getObj();
                                        
                        IReaderStoreWebApi api = null;
                        try{
                            api = ReaderStoreWebApiFactory.createInstance();
                            SonyRewardsProcessor cp = new SonyRewardsProcessor(sDefaultCatalogPath, api, listener, logger);
                            cp.run();
                        }finally {
                            // The finally block calls forget on the API even if building or
                            // running the processor throws; if createInstance itself throws, api
                            // stays null and nothing is released.
                            if (api != null){
                                api.forget();
                            }
                        }

                    }
                    break;
                    
                default:
                    break;
            }
        }
    }

    /**
     * Reads a comma-separated URL list from app preferences and queues one download task for each
     * entry that is not empty. A missing preference store, an empty value or any exception while
     * reading leaves urls null, and then nothing is queued.
     */
    private void downloadGoogleBooks() {
        String[] urls = null;
        try{
            AppPreferencesIf appPref = AppPreferencesIf.getInstance();
            if (appPref != null) {
                String urlList = appPref.getStringValue("download_google_books");
                if (!TextUtils.isEmpty(urlList)) {
                    // The regex [,] splits on single commas; Java's split drops trailing empty
                    // strings, so a,b, gives two entries, while a,,b keeps an empty middle entry
                    // that the loop skips.
                    urls = urlList.split("[,]"); 
                }
            }
        }catch(Exception e){
            // failed to get value from app pref, ignore it
        }
        if (urls != null) {
            int len = urls.length;
            String url = null;
            // Every element is visited, so for "a,b,c" a, b and c are queued.
            for (int i = 0; i < len ; i++) {
                url = urls[i];
                if (!TextUtils.isEmpty(url)) {
                    // GET_DOWNLOAD
                    ExternalTask downloadGoogleTask = new ExternalTask(13);
                    // Each URL gets its own DownloadMarlinBook with download type 0 and the URL
                    // set, unlike case 6, which uses type 2 and a book.
                    DownloadMarlinBook download =  new DownloadMarlinBook();
                    download.setDownload_type(0);
                    download.setDownload_url(url);
                    downloadGoogleTask.setObj(download);
                    // addTask may refuse the task if the scheduler has a filter;
                    // ExternalTaskFilter acts only on type 7, so it accepts these. Each accepted
                    // type 13 task acquires the scheduler's wake lock if one is set.
                    ExternalTaskScheduler.getInstance().addTask(downloadGoogleTask);
                }
            }
        }

    }
    
    @SuppressWarnings("unused")
    private void stopAuthentication(ExternalTask task) {
        Authentication authentication = (Authentication)task.getObj();
        if (authentication != null) {
            Handler handler = authentication.getHandler();
            HandleAuthentication.IAuthenticationResultReceiver listener = authentication.getCallback();
            if(handler != null) {
                listener.onAuthenticationResult(WebApiConstants.Notices.AirplaneModeOn, WebApiConstants.Errors.NotConnectedToTheInternet, "", false, 0, null);
            }
        }
    }
    
    private void stopDeAuthorization(ExternalTask task) {
        final Authentication authentication = (Authentication)task.getObj();
        if (authentication != null) {
            final Handler handler = authentication.getHandler();

            final Runnable operation = new Runnable() {

                @Override
                public void run() {
                    GuiOperations.getInstance().deauthorizationDialog.onDeAuthorizationResult(false, 0);
                }
            };

            handler.post(operation);
        }
    }
}
