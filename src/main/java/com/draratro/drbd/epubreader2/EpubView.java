/*
 * Hosts an EPUB reader page inside an XWalkView and drives it through script calls. Java sends
 * commands to the page with callJs. The page answers through the setResult bridge, and
 * GriffinParser routes each message to one of the listener fields. Navigation runs through the
 * command manager: a move command sets mCurrentCommand, starts a CaptureScreenSync sequence and
 * calls the page script. The page-changed notification then completes that command. The sequence
 * finishes only after a page change and a surface update accepted by SurfaceTextureEventFilter's
 * pixel comparison. It then captures the page image and reports back to the command manager.
 * Setting requests are queued and released by request id or by a 16-second timeout.
 */
package com.draratro.drbd.epubreader2;

import sync.PixelCompare;
import a8.TaskJoinListener;
import a8.TaskSequencer;
import a8.Token;
import a8.TokenException;
import a8.TokenSignal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.draratro.drbd.epubreader2.griffin.GriffinAddBookmarkNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinBookInfoNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinDelBookmarkNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinFinishPageNumCalcNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinInternalLinkTappedNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinNoNextPageNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinNoPrevPageNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinOnAddHighlight;
import com.draratro.drbd.epubreader2.griffin.GriffinOnCompleteSetting;
import com.draratro.drbd.epubreader2.griffin.GriffinOnDeleteHighlight;
import com.draratro.drbd.epubreader2.griffin.GriffinOnSearchComplete;
import com.draratro.drbd.epubreader2.griffin.GriffinOnSearchProgress;
import com.draratro.drbd.epubreader2.griffin.GriffinOnSelectHighlight;
import com.draratro.drbd.epubreader2.griffin.GriffinOverlayAreaTappedNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinPageChanged;
import com.draratro.drbd.epubreader2.griffin.GriffinParser;
import com.draratro.drbd.epubreader2.griffin.GriffinPreloadRangeUpdateNotification;
import com.draratro.drbd.epubreader2.griffin.GriffinScript;
import com.draratro.drbd.epubreader2.griffin.GriffinTurnPageAreaTappedNotification;
import com.draratro.drbd.epubreader2.griffin.IGriffinParser;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.taparea.EpubTapAreaBookmark;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;
import com.draratro.drbd.util.SysUtils;

import logging.LogHolder;
import logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.chromium.content.browser.RenderCoordinates;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import android.webkit.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * XWalkView subclass that implements IEpubView2 and receives text-selection events from
 * IXvInternal. mCurrentPageInfo, mCurrentCommand and mTargetIndexForCurrentSequence are shared by
 * the listeners, the commands and the capture machinery, so any change to how one of them is set
 * or cleared affects all three.
 */
public class EpubView extends XWalkView implements IEpubView2, IXvSelectionListener {

    /**
     * Set in the constructor from the application context, which must implement IReaderApplication
     * or construction fails. It supplies the media player manager and the resource provider. When
     * it is a ReaderApplication, it also supplies the ext flags read by the timeout toast and by
     * debugCapture.
     */
    private IReaderApplication mReaderApplication;
    /**
     * Filled by the book-info notification. While it is null, a jump-mode comparison in
     * SurfaceTextureEventFilter never reports the content as updated, so the sequence can then
     * finish only by timeout.
     */
    private IEpubBookInfo mBookInfo;
    private IEpubPackage mEpubPackage;
    /**
     * Page currently on screen. It is null before the first page change and while a CmdJump runs,
     * because CmdJump clears it and restores it only if the jump returns an error. moveTo and
     * CmdMoveTo.process read it to decide whether and where to move.
     */
    private IEpubPageInfo mCurrentPageInfo;
    private IDebugMonitor mDebugMonitor;
    private View mBookmarkView;
    private Context mContext;
    /**
     * Source of the TextureView, the render coordinates and the selector state. Frame capture,
     * comparison and getBitmap all read pixels through its texture view.
     */
    private IXvInternal mXvInternal;
    /**
     * Written by CaptureScreenSync.startSequence: the next or previous index for CmdMoveTo, and -1
     * for load, jump and next/prev sequences. The surface listener and exec only log it.
     */
    private int mTargetIndexForCurrentSequence;

    private CaptureScreenSync mCaptureScreenSync;
    private LocalSurfaceTextureListener mSurfaceTextureListener;

    /**
     * Decides whether a new frame differs enough from the reference frame to count as the rendered
     * page. LocalSurfaceTextureListener feeds it on every surface update.
     */
    ISurfaceTextureEventFilter mSurfaceTextureEventFilter = new SurfaceTextureEventFilter();

    /**
     * Queue of navigation and immediate commands. Each move command must end with
     * commandManager.onCompleted(pageInfo), reached through a capture callback or a page-changed
     * error, or the queue will not advance.
     */
    private ICommandManager mCommandManager;
    private IEpubView2.ICallback mEpubView2Callback;
    private IEpubView2.ISearchCallback mSearchCallback;

    private IEpubPackage.INotificationListener mEpubPackageNotificationListener;
    private IGriffinParser mGriffinParser;
    private IPageDataProvider mPageDataProvider;

    /**
     * Handles the book-info message. When the package has spine info, it is handed back to the
     * page on the UI thread. mBookInfo is stored before the client callback runs, so the callback
     * and later frame comparisons see the new info.
     */
    GriffinBookInfoNotification.Listener mBookInfoNotificationListener = new GriffinBookInfoNotification.Listener() {
        @Override
        public void onReceived(IEpubBookInfo bookInfo) {
            LogHolder.instance.getClass();
            Logger2.log(bookInfo.toString());

            if (getEpubPackage() != null) {
                final JSONObject spineInfo = getEpubPackage().getSpineInfo();
                if (spineInfo != null) {
                    Logger2.log();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callJs(GriffinScript.setItemListOfZipContainer(spineInfo));
                        }
                    });
                }
            }

            mBookInfo = bookInfo;

            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onSetBookInfo(bookInfo);
            }
        }
    };

    /**
     * Handles every page-changed message by error code. With 0, processPageChanged updates state
     * and may complete the pending move. With -1, -2 or -3, the pending command gets the error
     * info directly and the command manager is told at once. These error paths never pass through
     * CaptureScreenSync. Any other code throws, and the client callback is then skipped.
     */
    GriffinPageChanged.Listener mPageChangedListener = new GriffinPageChanged.Listener() {
        @Override
        public void onReceived(final IEpubPageInfo pageInfo) {
            LogHolder.instance.getClass();
            Logger2.log(pageInfo.toString());

            switch (pageInfo.getErrorCode()) {
                case 0:
                    processPageChanged(pageInfo);
                    break;
                case -3:
                case -2:
                case -1:
                    // The command is taken out of mCurrentCommand before its onCompleted runs. A
                    // notification raised while it runs therefore cannot complete the same command
                    // a second time.
                    if (mCurrentCommand != null) {
                        ICommandManager.IMoveCommand command = mCurrentCommand;
                        mCurrentCommand = null;
                        command.onCompleted(getCommandManager(), pageInfo);
                    }
                    getCommandManager().onCompleted(pageInfo);
                    break;
                default:
                    Logger2.log(pageInfo.getErrorCode());
                    throw new RuntimeException(String.format(Locale.US, "error at page changed callback errorCode:%d", pageInfo.getErrorCode()));
            }

            // Runs for code 0 and for the error codes alike. It is posted so the client always
            // sees page changes on the UI thread, after the command state above has settled.
            if (getEpubView2Callback() != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        getEpubView2Callback().onPageChanged(pageInfo);
                    }
                });
            }
        }
    };

    /**
     * The page reports that no previous page exists: the client gets direction 0. The command
     * manager is completed with the unchanged current page, so a queued CmdNext backward ends
     * without a capture sequence.
     */
    private GriffinNoPrevPageNotification.Listener mNoPrevPageNotificationListener = new GriffinNoPrevPageNotification.Listener() {
        @Override
        public void onReceived() {
            LogHolder.instance.getClass();
            Logger2.log();
            getEpubView2Callback().onNoMorePage(0);
            getCommandManager().onCompleted(mCurrentPageInfo);
        }
    };

    /**
     * Mirror of the no-previous case with direction 1 for the forward edge. The pending command is
     * again completed with the current page.
     */
    private GriffinNoNextPageNotification.Listener mNoNextPageNotificationListener = new GriffinNoNextPageNotification.Listener() {
        @Override
        public void onReceived() {
            LogHolder.instance.getClass();
            Logger2.log();
            getEpubView2Callback().onNoMorePage(1);
            getCommandManager().onCompleted(mCurrentPageInfo);
        }
    };

    /**
     * Forwards taps on a page-turn area to the client on the UI thread. Only areas 0 and 1 are
     * passed on; any other value is dropped.
     */
    private GriffinTurnPageAreaTappedNotification.Listener mTurnPageAreaTappedNotificationListener = new GriffinTurnPageAreaTappedNotification.Listener() {
        @Override
        public void onReceived(final int area) {
            if (getEpubView2Callback() != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        switch (area) {
                            case 0:
                                getEpubView2Callback().onPageTurnAreaTapped(0);
                                break;
                            case 1:
                                getEpubView2Callback().onPageTurnAreaTapped(1);
                            default:
                                return;
                        }
                    }
                });
            }
        }
    };

    /**
     * Forwards overlay taps to the client on the UI thread. The message carries no position.
     */
    private GriffinOverlayAreaTappedNotification.Listener mOverlayAreaTappedNotificationListener = new GriffinOverlayAreaTappedNotification.Listener() {
        @Override
        public void onReceived() {
            if (getEpubView2Callback() != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        getEpubView2Callback().onOverlayAreaTapped();
                    }
                });
            }
        }
    };

    /**
     * Passes the page's preload window (start and end index) to the client on the thread that
     * delivered the message, without posting.
     */
    private GriffinPreloadRangeUpdateNotification.Listener mPreloadRangeNotificationListener = new GriffinPreloadRangeUpdateNotification.Listener() {
        @Override
        public void onReceive(IEpubPreloadRangeInfo rangeInfo) {
            LogHolder.instance.getClass();
            Logger2.log(rangeInfo.toString());
            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onUpdatePreloadRange(rangeInfo.startIndex(), rangeInfo.endIndex());
            }
        }
    };

    private GriffinInternalLinkTappedNotification.Listener mInternalLinkTappedNotificationListener = new GriffinInternalLinkTappedNotification.Listener() {
        @Override
        public void onReceived(String cfiString, int pageNumAtCfi) {
            if (getEpubView2Callback() != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * Completion of a setting request. The id releases every queued request whose id is not
     * greater than it (see receiveRequestId).
     */
    private GriffinOnCompleteSetting.Listener mOnCompleteSettingListener = new GriffinOnCompleteSetting.Listener() {
        @Override
        public void onReceived(final int requestId) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {requestId});
            receiveRequestId(requestId);
        }
    };

    /**
     * Passes the total page count to the client on the UI thread once the page finishes counting
     * pages.
     */
    private GriffinFinishPageNumCalcNotification.Listener mFinishPageNumCalcNotificationListener = new GriffinFinishPageNumCalcNotification.Listener() {
        @Override
        public void onReceived(final int totalPageCounts) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {totalPageCounts});
            if (getEpubView2Callback() != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        getEpubView2Callback().onSetTotalPageCounts(totalPageCounts);
                    }
                });
            }
        }
    };

    /**
     * Records a bookmark created inside the page, in both the markup store and the page-image
     * cache. This happens only while a package is open; otherwise the bookmark is dropped.
     */
    private GriffinAddBookmarkNotification.Listener mAddBookmarkNotificationListener = new GriffinAddBookmarkNotification.Listener() {
        @Override
        public void onReceived(IEpubBookmark bookmark) {
            LogHolder.instance.getClass();
            Logger2.log(bookmark.toString());
            if (getEpubPackage() != null) {
                getEpubPackage().getMarkupStore().addMarkup(bookmark);
                mPageDataProvider.addBookmark(bookmark);
            }
        }
    };

    /**
     * Removes each bookmark in the list from the store and the page cache. deleteMarkup also calls
     * this directly with a one-item list, so it must accept lists that did not come from the page.
     */
    private GriffinDelBookmarkNotification.Listener mDelBookmarkNotificationListener = new GriffinDelBookmarkNotification.Listener() {
        @Override
        public void onReceived(List<IEpubBookmark> bookmarkList) {
            LogHolder.instance.getClass();
            Logger2.log();
            if (getEpubPackage() != null) {
                for (IEpubBookmark bookmark : bookmarkList) {
                    LogHolder.instance.getClass();
                    Logger2.log(bookmark.toString());
                    getEpubPackage().getMarkupStore().delMarkup(bookmark);
                    mPageDataProvider.delBookmark(bookmark);
                }
            }
            LogHolder.instance.getClass();
            Logger2.log();
        }
    };

    /**
     * Adds a highlight created in the page to the markup store only. Cached page images are
     * refreshed by setMarkups or by highlight deletion, not here.
     */
    private GriffinOnAddHighlight.Listener mOnAddHighlightListener = new GriffinOnAddHighlight.Listener() {
        @Override
        public void onReceived(IEpubHighlight highlight) {
            LogHolder.instance.getClass();
            Logger2.log(highlight.toString());
            if (getEpubPackage() != null) {
                getEpubPackage().getMarkupStore().addMarkup(highlight);
            }
        }
    };

    private final Object lock = new Object();
    /**
     * Single shared instance. deleteMarkup installs the caller's callback on it before asking the
     * page to delete a highlight, so only the latest caller's callback is active.
     */
    private DeleteHighlightListener mOnDeleteHighlightListener = new DeleteHighlightListener();

    /**
     * After a highlight is removed, PageDataProvider reports each cached page whose image showed
     * it. That page is then revisited and recaptured, and the view comes back to where it was. If
     * the page is the current one, the view first turns one page away (back, or forward on the
     * first page) and then returns to it. Otherwise it moves to the page and recaptures, then
     * returns to the original index with CmdMoveTo.
     */
    public class DeleteHighlightListener implements GriffinOnDeleteHighlight.Listener {
        private IEpubView2.IDeleteMarkupLambda mCallback;

        private DeleteHighlightListener() {
        }

        @Override
        public void onReceived(final IEpubHighlight highlight) {
            LogHolder.instance.getClass();
            Logger2.log(highlight.toString());
            if (getEpubPackage() != null) {
                getEpubPackage().getMarkupStore().delMarkup(highlight);
                mPageDataProvider.delHighlight(highlight,
                        new IPageDataProvider.IUpdateHighlightCallback() {
                            @Override
                            public void onPageModifiedByUpdateHighlight(final IPageData pageData, final IEpubHighlight highlight) {
                                // Start index of the cached page that must be redrawn without the
                                // highlight.
                                final int targetIndex = pageData.getPageInfo().getStartIndex();
                                if (mCurrentPageInfo != null) {
                                    if (getEpubView2Callback() != null) {
                                        getEpubView2Callback().onUpdateHighlightStart(highlight);
                                    }
                                    // A move to the current index would finish in
                                    // CmdMoveTo.process without any page turn. Stepping away first
                                    // makes the return a real page turn, so the recaptured frame
                                    // is freshly rendered.
                                    if (mCurrentPageInfo.getStartIndex() == targetIndex) {
                                        if (!mCurrentPageInfo.isFirstPage()) {
                                            prevPage(new IEpubView2.IPageChangedCallback() {
                                                @Override
                                                public void onCompleted(IEpubPageInfo info, boolean bInterrupted) {
                                                    DeleteHighlightListener.this.updatePageImage(targetIndex, highlight, new IUpdatePageImageCallback() {
                                                        @Override
                                                        public void onCompleted() {
                                                            if (getEpubView2Callback() != null) {
                                                                getEpubView2Callback().onUpdateHighlight(highlight);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            nextPage(new IEpubView2.IPageChangedCallback() {
                                                @Override
                                                public void onCompleted(IEpubPageInfo info, boolean bInterrupted) {
                                                    DeleteHighlightListener.this.updatePageImage(targetIndex, highlight, new IUpdatePageImageCallback() {
                                                        @Override
                                                        public void onCompleted() {
                                                            if (getEpubView2Callback() != null) {
                                                                getEpubView2Callback().onUpdateHighlight(highlight);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } else {
                                        // Saved before moving so the reader is returned to the
                                        // page they were on after the off-screen page has been
                                        // recaptured.
                                        final int originalIndex = mCurrentPageInfo.getStartIndex();
                                        LogHolder.instance.getClass();
                                        Logger2.log(new Object[] {originalIndex});
                                        updatePageImage(targetIndex, highlight, new IUpdatePageImageCallback() {
                                            @Override
                                            public void onCompleted() {
                                                // Returns without capture; only the target page's
                                                // image needed refreshing. The client hears
                                                // onUpdateHighlight after the return move completes.
                                                getCommandManager().post(new CmdMoveTo(originalIndex, false, new IEpubView2.IPageChangedCallback() {
                                                    @Override
                                                    public void onCompleted(IEpubPageInfo info, boolean bInterrupted) {
                                                        if (getEpubView2Callback() != null) {
                                                            getEpubView2Callback().onUpdateHighlight(highlight);
                                                            LogHolder.instance.getClass();
                                                            Logger2.log(new Object[] {mCurrentPageInfo.getStartIndex()});
                                                        }
                                                    }
                                                }));
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * Moves to targetIndex with the capture flag off and captures in the callback instead. The
         * image is therefore taken even when CmdMoveTo ends on its no-move or edge path, where its
         * own capture would not run. It then notifies the delete callback, asks the client to
         * refresh its texture and runs the caller's continuation, in that order.
         */
        private void updatePageImage(int targetIndex, final IEpubHighlight highlight, final IUpdatePageImageCallback callback) {
            getCommandManager().post(new CmdMoveTo(targetIndex, false, new IEpubView2.IPageChangedCallback() {
                @Override
                public void onCompleted(IEpubPageInfo info, boolean bInterrupted) {
                    captureScreenImpl(info);
                    if (mCallback != null) {
                        LogHolder.instance.getClass();
                        Logger2.log(new Object[] {info.toString()});
                        mCallback.onResult(null, highlight);
                    }
                    if (getEpubView2Callback() != null) {
                        getEpubView2Callback().forceUpdateTexture();
                    }
                    if (callback != null) {
                        callback.onCompleted();
                    }
                }
            }));
        }

        /**
         * Replaces any earlier callback. It stays installed and is reused by later highlight
         * deletions until deleteMarkup sets another.
         */
        public void setCallback(IEpubView2.IDeleteMarkupLambda callback) {
            mCallback = callback;
        }
    }

    private GriffinOnSelectHighlight.Listener mOnSelectHighlightListener = new GriffinOnSelectHighlight.Listener() {
        @Override
        public void onReceived(int startIndex, int endIndex, String cfiString) {
            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onSelectHighlight(startIndex, endIndex, cfiString);
            }
        }
    };

    /**
     * Converts each progress message into an EpubSearchResult only while a search callback is
     * registered. Without one, nothing is built.
     */
    private GriffinOnSearchProgress.Listener mOnSearchProgressListener = new GriffinOnSearchProgress.Listener() {
        @Override
        public void onReceived(JSONObject resultJson) {
            LogHolder.instance.getClass();
            Logger2.log(resultJson.toString());
            if (getSearchCallback() != null) {
                EpubSearchResult result = EpubSearchResult.newInstance(resultJson);
                getSearchCallback().onProgress(result);
            }
        }
    };

    /**
     * Ends the search: the callback is cleared after onCompleted so search() accepts a new
     * request. The final body is always sent back to the page, even when no callback was
     * registered.
     */
    private GriffinOnSearchComplete.Listener mOnSearchCompleteListener = new GriffinOnSearchComplete.Listener() {
        @Override
        public void onReceived(JSONObject body) {
            LogHolder.instance.getClass();
            Logger2.log(body.toString());
            if (getSearchCallback() != null) {
                getSearchCallback().onCompleted();
                mSearchCallback = null;
            }
            callJs(GriffinScript.setSearchResult(body));
        }
    };

    /**
     * Last fling and snap-point values chosen by setNotifySettingsToXWalk. Zooming overrides them
     * temporarily through disableNotifySettingsToXWalk, and restoreNotifySettingsToXWalk reapplies
     * these stored values.
     */
    private boolean bEnableFling = false;
    private boolean bEnableSnapPoint = false;
    /**
     * When true, captureScreenImpl stores page images and each capture sequence waits for a
     * matching frame. When false, no images are kept and a page change alone completes a sequence.
     */
    private boolean bPageManagement = false;
    private PointF mPinchViewportOffset = new PointF();

    /**
     * Static, so it is shared by every EpubView in the process. onResume adds one and onPause
     * removes one. onStop pauses timers only when the count has reached zero or below.
     */
    private static int mRefCounts = 0;

    /**
     * Pending applySetting requests in arrival order. It is a concurrent queue because
     * receiveRequestId removes entries while iterating, and may do so from the timeout runnable.
     */
    private final Queue<SettingRequest> mSettingRequestList = new ConcurrentLinkedQueue<SettingRequest>();
    /**
     * Fires if the page has not confirmed settings within the delay set in applySetting.
     * Integer.MAX_VALUE releases every queued request, so callers are never left waiting.
     */
    private Runnable mSettingTimeout = new Runnable() {
        @Override
        public void run() {
            receiveRequestId(Integer.MAX_VALUE);
        }
    };

    /**
     * Last scale reported by UIClient. isZoomState treats any value other than exactly 1.0 as
     * zoomed.
     */
    private float mCurrentPageScaleFactor = 1.0f;

    /**
     * Move command waiting for a page-changed message. Whoever completes it sets it to null first.
     */
    private ICommandManager.IMoveCommand mCurrentCommand = null;

    /**
     * The order matters. Field initializers have already run, so the listener fields exist when
     * setupGriffinParser registers them. mXvInternal must exist before its texture view is
     * wrapped. The parser must exist before the JS bridge can call setResult.
     */
    public EpubView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        if (context.getApplicationContext() instanceof IReaderApplication) {
            mReaderApplication = (IReaderApplication)context.getApplicationContext();
        }
        else {
            // The view cannot work without the reader application, which supplies resources and
            // media, so construction fails here.
            throw new MissingApplicationException();
        }

        mXvInternal = XvInternal.newInstance(this);
        mXvInternal.setSelectionListener(this);

        mCommandManager = CommandManager.newInstance();
        mCommandManager.setState(0);

        mPageDataProvider = PageDataProvider.newInstance(context);

        mCaptureScreenSync = new CaptureScreenSync(this);
        final TextureView textureView = mXvInternal.getTextureView();
        if (textureView == null) { throw new RuntimeException("missing textureView"); }
        // Keeps the texture view's original listener inside the wrapper. The wrapper runs the
        // frame filter and then forwards every event, so normal rendering is unaffected.
        mSurfaceTextureListener = new LocalSurfaceTextureListener(textureView.getSurfaceTextureListener());
        textureView.setSurfaceTextureListener(mSurfaceTextureListener);

        mEpubPackageNotificationListener = new LocalEpubPackageNotificationListener();

        mGriffinParser = setupGriffinParser();

        // Exposes setResult to page scripts under this name. It is the only path by which page
        // notifications reach the parser.
        addJavascriptInterface(this, "xWalkEventAcceptor");
        IRdkMediaPlayerManager mediaPlayerManager = mReaderApplication.getMediaPlayerManager();
        if (null != mediaPlayerManager) {
            addJavascriptInterface(mediaPlayerManager.getJavascriptInterfaceObject(), "xMediaPlayerManager");
        }

        setResourceClient( new ResourceClient(this, mReaderApplication.getResourceProvider() ));
        setUIClient( new UIClient(this ));

        // Defaults until a package is loaded: fling and snap points both on. load and applySetting
        // recompute fling from the package settings.
        setNotifySettingsToXWalk(true, true);
    }

    @Override
    public RenderCoordinates getRenderCoordinates() {
        return mXvInternal.getRenderCoordinates();
    }

    @Override
    public void setCallback(IEpubView2.ICallback callback) {
        mEpubView2Callback = callback;
    }

    @Override
    public IEpubPageInfo getCurrentPageInfo() {
        return mCurrentPageInfo;
    }

    @Override
    public void setBookmark(IEpubBookmark bookmark, boolean bSet, IEpubView2.ISetBookmarkCallback callback) {
        if (bSet) {
            mCommandManager.post(new CmdSetBookmark(bookmark, callback));
        } else {
            mCommandManager.post(new CmdDelBookmark(bookmark, callback));
        }
    }

    /**
     * Bookmarks are deleted through a script with its second argument false. When the script
     * returns, the bookmark is removed locally through the delete listener, whatever JSON came
     * back, and the callback gets the one-item list. Highlights are deleted asynchronously: the
     * callback is parked on the delete-highlight listener and runs when the page reports the
     * deletion. Other markup types are ignored.
     */
    @Override
    public void deleteMarkup(final IEpubMarkup markup, final IEpubView2.IDeleteMarkupLambda callback) {
        if (markup instanceof IEpubBookmark) {
            final IEpubBookmark b = (IEpubBookmark)markup;
            String script = GriffinScript.delBookmarkByBookmark(
                    MarkupFactory.serializeBookmark(b), false);
            callJs(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String jsonString) {
                    List<IEpubBookmark> list = new LinkedList<>();
                    list.add(b);
                    mDelBookmarkNotificationListener.onReceived(list);
                    if (callback != null) {
                        callback.onResult(list, null);
                    }
                }
            });
        } else if (markup instanceof IEpubHighlight) {
            mOnDeleteHighlightListener.setCallback(callback);
            callJs(GriffinScript.deleteHighlight(
                    MarkupFactory.serializeHighlight((IEpubHighlight)markup)));
        }
    }

    /**
     * Pushes the stored markups to the page and clears the page-image cache only if setMarkups
     * found a difference on a cached page. With no package open, setMarkups does nothing and the
     * callback is never called.
     */
    @Override
    public void forceReloadMarkupStore(final IEpubView2.IForceReloadMarkupStoreLambda callback) {
        setMarkups(new ISetMarkupCallback() {
            @Override
            public void onCompleted(boolean bRedraw) {
                if (bRedraw) {
                    mPageDataProvider.reset();
                }
                if (callback != null) {
                    callback.onResult(bRedraw);
                }
            }
        });
    }

    public interface ISetMarkupCallback {
        void onCompleted(final boolean bRedraw);
    }

    /**
     * Snapshot of the view as RGB_565, sized to the view rather than the surface. Returns null
     * when there is no texture view.
     */
    @Override
    public Bitmap  getBitmap() {
        if (mXvInternal.getTextureView() != null ) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            mXvInternal.getTextureView().getBitmap(bitmap);
            return bitmap;
        }
       return null;
    }

    // Intentionally empty; timers are paused only through pauseTimersForReal().
    @Override
    public void pauseTimers() {
    }

    /**
     * The real timer pause, reached only from onStop when no view is resumed.
     */
    public void pauseTimersForReal() {
        super.pauseTimers();
    }

    /**
     * Drops a pending capture timeout so it cannot fire on a detached view.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCaptureScreenSync != null) {
            mCaptureScreenSync.purgeTimeoutCallback();
        }
    }

    /**
     * Clears cached page images and recycles the comparison bitmaps. The filter must not be used
     * after this without a new init.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPageDataProvider.reset();
        mSurfaceTextureEventFilter.dispose();
    }

    /**
     * Shortcut when the target is already the current start index. It captures if asked and calls
     * back synchronously with bInterrupted false, without queueing a command. On this path the
     * callback must not be null, because it is called without a check. Any other target is queued
     * as a CmdMoveTo.
     */
    @Override
    public void moveTo(int targetIndex, boolean bCapture, IEpubView2.IPageChangedCallback callback) {
        if (mCurrentPageInfo != null && targetIndex == mCurrentPageInfo.getStartIndex()) {
            LogHolder.instance.getClass();
            Logger2.log();
            if (bCapture) {
                captureOnTheFly();
            }
            callback.onCompleted(mCurrentPageInfo, false);
            return;
        }
        mCommandManager.post(new CmdMoveTo(targetIndex, bCapture, callback));
    }

    /**
     * A request is dropped when the manager already holds a CmdNext in either direction, and its
     * callback is then never called. Rapid taps therefore collapse into one page turn.
     */
    @Override
    public void nextPage(IEpubView2.IPageChangedCallback callback) {
        if (!mCommandManager.has(CmdNext.class)) {
            mCommandManager.post(new CmdNext(true, callback));
        } else {
            LogHolder.instance.getClass();
            Logger2.log();
        }
    }

    /**
     * Uses the same CmdNext check as nextPage, so a pending forward turn also blocks a backward
     * one.
     */
    @Override
    public void prevPage(IEpubView2.IPageChangedCallback callback) {
        if (!mCommandManager.has(CmdNext.class)) {
            mCommandManager.post(new CmdNext(false, callback));
        } else {
            LogHolder.instance.getClass();
            Logger2.log();
        }
    }

    /**
     * Completes the running command with the current page info. It is for callers that finish a
     * command outside the normal page-changed path.
     */
    @Override
    public void notifyCmdCompleted() {
        mCommandManager.onCompleted(mCurrentPageInfo);
    }

    /**
     * Jump commands clear the current page and page cache and reset zoom before the page script
     * runs (see CmdJump).
     */
    @Override
    public void jumpToPage(int pageNumber, IEpubView2.IPageChangedCallback callback) {
        mCommandManager.post(new CmdJumpToPage(pageNumber, callback));
    }

    @Override
    public void jumpToCfi(String cfiString, IEpubView2.IPageChangedCallback callback) {
        mCommandManager.post(new CmdJumpToCfi(cfiString, callback));
    }

    @Override
    public void jumpToUrl(String url, IEpubView2.IPageChangedCallback callback) {
        mCommandManager.post(new CmdJumpToUrl(url, callback));
    }

    /**
     * Stops any running capture sequence and comparison executor. A capture in flight while paused
     * therefore does not complete from a stale frame.
     */
    @Override
    public void onPause() {
        LogHolder.instance.getClass();
        Logger2.log();

        mCaptureScreenSync.reset();
        mSurfaceTextureEventFilter.reset();

        mRefCounts--;
    }

    /**
     * Timers are always resumed here, because any view being resumed needs them running.
     */
    @Override
    public void onResume() {
        LogHolder.instance.getClass();
        Logger2.log();

        mRefCounts++;

        resumeTimers();

        onShow();
    }

    /**
     * Example: two views resumed (count 2), then one paused (count 1). Stopping that one keeps the
     * timers running; they pause only once the count is 0 or below.
     */
    @Override
    public void onStop() {
        LogHolder.instance.getClass();
        Logger2.log();

        if (mRefCounts <= 0) {
            Logger2.log();
            pauseTimersForReal();
        }
        onHide();
    }

    /**
     * The package must be stored and its close listener set before CmdLoad is posted, because
     * CmdLoad.execute reads getEpubPackage. Fling is enabled only for page transition 1 outside
     * the omf view; snap points stay on.
     */
    @Override
    public void load(IEpubPackage epubPackage, String tagString, IEpubView2.IPageChangedCallback callback) {
        mEpubPackage = epubPackage;
        mEpubPackage.setNotificationListener(mEpubPackageNotificationListener);
        CmdLoad load = new CmdLoad(tagString, callback);
        mCommandManager.post(load);
        setNotifySettingsToXWalk(mEpubPackage.getSetting().getPageTransition() == 1 && !mEpubPackage.getSetting().getOmfView(), true);
    }

    /**
     * Captures the current screen as the current page's image. It needs a page to have been shown,
     * because captureScreenImpl dereferences the page info.
     */
    @Override
    public void captureOnTheFly() {
        captureScreenImpl(mCurrentPageInfo);
    }

    @Override
    public void showUnhandledTapUIIfNeeded(int x, int y) {
        // (x, y) is the point of the unhandled tap; it is only logged.
        LogHolder.instance.getClass();
        Logger2.log(new Object[] {x, y});
    }

    public void setBookmarkView(View view) {
        mBookmarkView = view;
    }

    @Override
    public void setCaptureDelay(long delay1, long delay2) {
    }

    /**
     * The same monitor is shared with the page data provider, so both report into one debug
     * display.
     */
    @Override
    public void setDebugMonitor(IDebugMonitor debugMonitor) {
        mDebugMonitor = debugMonitor;
        mPageDataProvider.setDebugMonitor(mDebugMonitor);
    }

    /**
     * Does nothing until both a monitor and a current page exist.
     */
    @Override
    public void updateDebugMonitor(int requestId) {
        if (mDebugMonitor != null && mCurrentPageInfo != null) {
            mDebugMonitor.update(requestId, mCurrentPageInfo.getStartIndex());
        }
    }

    /**
     * The page cache is reset only on an actual change of mode. The capture sync is updated on
     * every call: with management off, surface updates are ignored and a page change alone ends a
     * sequence.
     */
    @Override
    public void setPageManagement(boolean bPageManagement) {
        if (this.bPageManagement != bPageManagement) {
            this.bPageManagement = bPageManagement;
            resetPageDataProvider();
        }
        mCaptureScreenSync.ignoreSurfaceUpdated(!this.bPageManagement);
    }

    /**
     * Zooms so that view point (x0,y0) ends up under (x1,y1). Example: dip scale 2, current scale
     * 1, new scale 2, x0 = x1 = 200. p0 becomes 200/(2*1) = 100 CSS units, and the local offset is
     * 100*(2-1)/2 = 50. The x0 and x1 terms at the new scale are both 200/(2*2) = 50 and cancel.
     * The offset stays 50 plus the stored pinch offset, and it is divided by the display scale
     * before being applied.
     */
    @Override
    public void setPageScaleFactorEx(float scaleFactor, float x0, float y0, float x1, float y1) {
        CoordUtils coordUtils = new CoordUtils(getRenderCoordinates());
        PointF p0InCssCs = new PointF(coordUtils.lenInAViewCs2CssCsF(x0), coordUtils.lenInAViewCs2CssCsF(y0));

        PointF scrollPageOffset = mPinchViewportOffset;
        // Clamped to the renderer's min and max scale first, so every later conversion uses the
        // scale that will actually be set.
        float NewPageScaleFactor = coordUtils.clampPageScaleFactorF(scaleFactor);
        //set origin (offset of scrolls without local scroll)
        PointF newOffset = coordUtils.getLocalScrollOffsetInCssCs(NewPageScaleFactor, p0InCssCs);

        newOffset.offset(scrollPageOffset.x, scrollPageOffset.y);

        // move p0 in app coordinates to p1 in app coordinates.
        PointF offset = new PointF(coordUtils.lenInAViewCs2CssCsF(x0, NewPageScaleFactor), coordUtils.lenInAViewCs2CssCsF(y0, NewPageScaleFactor));
        PointF p1InCssCs = new PointF(coordUtils.lenInAViewCs2CssCsF(x1, NewPageScaleFactor), coordUtils.lenInAViewCs2CssCsF(y1, NewPageScaleFactor));

        // Adds the shift that carries p0 onto p1 at the new scale. With p0 equal to p1 this adds
        // nothing, and the zoom stays centred on the same point.
        newOffset.offset(offset.x - p1InCssCs.x, offset.y - p1InCssCs.y);

        setPageScaleFactor(NewPageScaleFactor);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float scale;
        // From API 34 the divisor is the plain density of 1 dip. Older releases use scaledDensity,
        // which also includes the user's font scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
        } else {
            scale = displayMetrics.scaledDensity;
        }
        setPinchViewportOffset(newOffset.x / scale, newOffset.y / scale);
    }

    @Override
    public IPageData getPageData(int index) {
        return mPageDataProvider.getPageData(index);
    }

    @Override
    public IPageDataProvider getPageDataProvider() {
        return mPageDataProvider;
    }

    /**
     * Joins two events before a capture callback runs. The sequencer supplies two tokens: one
     * signalled when a page change arrives, one when an accepted frame arrives. The calls must
     * come in order: startSequence, then notifyReceivePageChanged, then
     * notifySurfaceTextureUpdated. When both tokens are signalled, the join listener cancels the
     * timeout and posts the stored callback once.
     */
    public class CaptureScreenSync extends TaskSequencer {
        /**
         * Frames that arrive before the page-changed message must not count. This flag tells
         * notifySurfaceTextureUpdated whether a frame may signal its token yet.
         */
        private boolean bPageChanged;
        /**
         * Cleared by startSequence and set by the timeout runnable. Passed to the callback so
         * commands can tell that the capture may not show the rendered page.
         */
        private boolean bTimeoutOccurred;
        private IScreenCaptureCallback mCallback;
        /**
         * The manager handed in with the page-changed message, kept so the join callback can
         * complete the right command. It hides the outer field of the same name.
         */
        private ICommandManager mCommandManager;
        private IEpubPageInfo mTargetPageInfo;
        /**
         * Set by CmdLoad and CmdJump just before startSequence. It makes the filter compare the
         * next frame against a plain background rather than the previous page. Cleared when the
         * sequence joins.
         */
        private boolean bJumpFlag = false;

        /**
         * First timeout, armed when the page change arrives. If the sequencer still reports a
         * non-zero status, it re-arms itself for the longer delay and forces a comparison with no
         * threshold and no excluded lines. Example: page change at 0 ms; timeouts at 5000 ms and
         * again at 15000 ms if still pending. If the comparison executor has already stopped, exec
         * notifies at once and the sequence can complete.
         */
        private Runnable mTimeout = new Runnable() {
            @Override
            public void run() {
                LogHolder.instance.getClass();
                Logger2.log();
                {
                    final ReaderApplication app = (ReaderApplication)mReaderApplication;
                    // Bit 0x200 of the application's ext flags shows a toast on every timeout.
                    if ((app.getExtFlags() & 0x200)!=0) {
                        Toast.makeText(EpubView.this.getContext(), "##TIMEOUT##", Toast.LENGTH_SHORT).show();
                    }
                }

                if (CaptureScreenSync.this.getStatus()!=0) {
                    Logger2.log();
                    vParent.postDelayed(CaptureScreenSync.this.mTimeout, kCaptureTimeout2);
                    Logger2.log();
                    mSurfaceTextureEventFilter.exec(null, new ISurfaceTextureEventFilter.ICallback() {
                        @Override
                        public void onNotify() {
                            mCaptureScreenSync.notifySurfaceTextureUpdated();
                        }
                    }, true);
                } else {
                    Logger2.log();
                }
                bTimeoutOccurred = true;
            }
        };

        private boolean bIgnoreSurfaceUpdated = false;

        /**
         * Milliseconds: kCaptureTimeout applies after a page change, kCaptureTimeout2 to each
         * re-armed wait.
         */
        private long kCaptureTimeout = 5000;
        private long kCaptureTimeout2 = 10000;

        private final View vParent;
        private Token mTokenSurfaceTextureUpdated;
        private Token mTokenReceivePageChanged;

        /**
         * Both tokens are taken once per instance and reused across sequences via reset(). If they
         * cannot be obtained, the view cannot synchronise captures, so the error is fatal.
         */
        public CaptureScreenSync(View  view) {
            vParent = view;
            try {
                mTokenSurfaceTextureUpdated = getToken();
                mTokenReceivePageChanged = getToken();
            } catch (TokenException e) {
                throw new RuntimeException(e.toString());
            }
             // The callback is cleared before it is posted, so a later join with no new
             // startSequence delivers nothing. Posting moves it to the UI thread whichever thread
             // signalled the last token.
             setNotificationListener(new TaskJoinListener() {
                @Override
                public void onAllTaskJoined() {
                    LogHolder.instance.getClass();
                    Logger2.log();
                    vParent.removeCallbacks(mTimeout);
                    bJumpFlag = false;
                    if (mCallback != null) {
                        final IScreenCaptureCallback callback = mCallback;
                        mCallback = null;
                        vParent.post(new Runnable() {
                            @Override
                            public void run() {
                                LogHolder.instance.getClass();
                                Logger2.log();
                                callback.onCompleted(mCommandManager, mTargetPageInfo, bTimeoutOccurred);
                            }
                        });
                    }
                }
            });
        }

        public void ignoreSurfaceUpdated(boolean bIgnore) {
            bIgnoreSurfaceUpdated = bIgnore;
        }

        /**
         * The timeout is armed before the page token is signalled. When surface updates are
         * ignored, the frame token is signalled at once and the page change alone completes the
         * sequence.
         */
        public void notifyReceivePageChanged(ICommandManager commandManager, IEpubPageInfo pageInfo) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {pageInfo.getStartIndex(), kCaptureTimeout});
            vParent.postDelayed(mTimeout, kCaptureTimeout);

            bPageChanged = true;
            mTargetPageInfo = pageInfo;
            mCommandManager = commandManager;
            ((TokenSignal) mTokenReceivePageChanged).signal();
            if (bIgnoreSurfaceUpdated) {
                notifySurfaceTextureUpdated();
            }
        }

        /**
         * May run on the comparison executor's thread as well as the UI thread. Before a page
         * change it only re-enables monitoring and requests another draw, so a later frame can be
         * tested.
         */
        public void notifySurfaceTextureUpdated() {
            LogHolder.instance.getClass();
            Logger2.log();
            if (bPageChanged) {
                vParent.removeCallbacks(mTimeout);
                ((TokenSignal) mTokenSurfaceTextureUpdated).signal();
            } else {
                // Page has not changed yet: keep monitoring and request another frame.
                mSurfaceTextureEventFilter.skipToNextEvent();
                EpubView.this.invalidate();
            }
        }

        public void purgeTimeoutCallback () {
            if (vParent != null) {
                vParent.removeCallbacks(mTimeout);
            }
        }

        /**
         * After the base reset, the frame token is re-signalled at once when surface updates are
         * ignored. No frame will be awaited in that mode.
         */
        @Override
        public void reset() {
            super.reset();
            LogHolder.instance.getClass();
            Logger2.log();
            if (bIgnoreSurfaceUpdated) {
                ((TokenSignal) mTokenSurfaceTextureUpdated).signal();
            }
        }

        public void setJumpFlag() {
            bJumpFlag = true;
        }

        /**
         * Prepares a new sequence. It cancels any pending timeout, clears the timeout flag,
         * records the target and resets both tokens. Frame monitoring starts only in
         * page-management mode, with the jump flag choosing the reference frame. The callback is
         * stored and bPageChanged cleared last, so the next page change starts a fresh join.
         */
        public void startSequence(IScreenCaptureCallback callback, int targetIndex) {
            LogHolder.instance.getClass();
            Logger2.log();
            vParent.removeCallbacks(mTimeout);
            bTimeoutOccurred = false;
            mTargetIndexForCurrentSequence = targetIndex;
            reset();
            if (bPageManagement) {
                setMonitoringOn(bJumpFlag);
            }
            mCallback = callback;
            bPageChanged = false;
        }
    }

    public interface IScreenCaptureCallback {
        void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo, boolean bTimeoutOccurred);
    }

    public interface IUpdatePageImageCallback {
        void onCompleted();
    }

    /**
     * Returns 1 when a search is still running, because its callback has not been cleared yet.
     * Returns 0 otherwise, including a null callback, in which case no search starts. The callback
     * is kept until the search-complete message or cancelSearch clears it.
     */
    @Override
    public int search(String key, int startIndex, int endIndex, int option, String tag, IEpubView2.ISearchCallback callback) {

        if (mSearchCallback!=null) {
            LogHolder.instance.getClass();
            Logger2.log();
            return 1;
        }

        if (callback == null) {
            return 0;
        }
        mSearchCallback = callback;

        CmdSearch cmdSearch = new CmdSearch(key, startIndex, endIndex, option, tag);
        mCommandManager.post(cmdSearch);

        return 0;
    }

    @Override
    public void showBookmark(boolean bEnable) {

    }

    /**
     * Synchronized with receiveRequestId so queueing and releasing cannot interleave. Each call
     * restarts a 16-second timeout. The request is queued before the script is sent, so a fast
     * completion finds it. A package must be loaded, because its settings are read at the end.
     */
    @Override
    public synchronized void applySetting(IEpubSetting setting, IEpubView2.ISettingCallback settingCallback, int requestId) {
        LogHolder.instance.getClass();
        Logger2.log();
        removeCallbacks(mSettingTimeout);
        postDelayed(mSettingTimeout, 16000);
        Logger2.log(requestId);
        mSettingRequestList.add(new SettingRequest(requestId, settingCallback));
        String script = GriffinScript.setSettings(setting.getSettingObject(requestId));
        callJs(script);
        Logger2.log();
        setNotifySettingsToXWalk(mEpubPackage.getSetting().getPageTransition() == 1 && !mEpubPackage.getSetting().getOmfView(), true);
    }

    /**
     * Index of the page one step backward in reading order, via calcIndex.
     */
    @Override
    public int calcPrevIndex(int index) {
        return calcIndex(index, false);
    }

    /**
     * Index of the page one step forward in reading order, via calcIndex.
     */
    @Override
    public int calcNextIndex(int index) {
        return calcIndex(index, true);
    }

    /**
     * Judges whether a new frame shows new content. activate captures the reference frame into
     * PixelCompare's shared buffer. Each surface update runs exec, which grabs the current frame
     * on a single-thread executor and compares. The first positive result notifies and shuts the
     * executor down, and later exec calls then notify directly until the next activate.
     */
    public class SurfaceTextureEventFilter implements ISurfaceTextureEventFilter {
        /**
         * Comparison budget per activation. exec calls 1 to 5 submit comparisons; the 6th and
         * later ones notify without comparing.
         */
        private static final int nMacExecCount = 5;
        /**
         * Starts false, so exec ignores frames until activate or skipToNextEvent sets it.
         */
        boolean bMonitoring;
        private Bitmap currentBitmap;
        private Bitmap lastBitmap;
        private ExecutorService mExecutorService;
        private boolean mbJumpFlag;
        private int nComparatorCount = 0;
        private Future lastComparison = null;
        private int nExecCount = 0;
        /**
         * Passed to PixelCompare.isUniform in unforced jump checks; forced checks pass 0 instead.
         */
        private int kExcludeLines = 40;

        /**
         * currentBitmap is sized to the view and lastBitmap to the surface. Runs whenever the
         * surface appears or changes size. A previous reference bitmap is recycled first, and the
         * new one is filled with the background colour.
         */
        @Override
        public void init(int w, int h) {
            LogHolder.instance.getClass();
            Logger2.log();
            currentBitmap = Bitmap.createBitmap(EpubView.this.getWidth(), EpubView.this.getHeight(), Bitmap.Config.ARGB_8888);
            Logger2.log(new Object[] {currentBitmap.toString()});
            if (lastBitmap != null && !lastBitmap.isRecycled()) {
                lastBitmap.recycle();
            }
            lastBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            clear(lastBitmap);
            Logger2.log(lastBitmap.toString());
        }

        @Override
        public void skipToNextEvent() {
            bMonitoring = true;
        }

        /**
         * Fills only while a package is loaded, because the background colour depends on the
         * package layout and settings. Otherwise the bitmap keeps its contents.
         */
        private void clear(Bitmap bitmap) {
            if (getEpubPackage() != null) {
                LogHolder.instance.getClass();
                Logger2.log();
                bitmap.eraseColor(getDefaultBackgroundColor());
            }
        }

        /**
         * Starts monitoring for a new sequence. With a current page and no jump, the texture's
         * present frame becomes the reference. Otherwise the reference is cleared to the
         * background colour. Without a reference bitmap (no surface yet), jump mode is forced. The
         * executor is recreated if a previous success or reset shut it down.
         */
        @Override
        public void activate(boolean bJump) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {bJump});
            mbJumpFlag = bJump;
            nExecCount = 0;
            if (lastBitmap != null) {
                Logger2.log();
                if (mCurrentPageInfo != null && !mbJumpFlag) {
                    if (mXvInternal.getTextureView() != null) {
                        mXvInternal.getTextureView().getBitmap(lastBitmap);
                        // Keep a copy of the reference frame for later comparison.
                        synchronized (PixelCompare.lock) {
                            // The reference pixels are copied into PixelCompare's static buffer
                            // under its lock, so a comparison on the executor never reads a
                            // half-written reference.
                            if (lastBitmap != null) {
                                PixelCompare.lastRowBytes = lastBitmap.getRowBytes();
                                PixelCompare.lastPixels = ByteBuffer.allocate(lastBitmap.getRowBytes() * lastBitmap.getHeight());
                                lastBitmap.copyPixelsToBuffer(PixelCompare.lastPixels);
                            } else {
                                PixelCompare.lastRowBytes = 0;
                                PixelCompare.lastPixels = null;
                            }
                        }
                    } else {
                        clear(lastBitmap);
                    }
                } else {
                    clear(lastBitmap);
                }
                // Saves the reference frame to disk only when the ext-flag bits checked in
                // debugCapture are set.
                debugCapture("activate", "capture_last", mCurrentPageInfo, lastBitmap);
            } else {
                Logger2.log();
                mbJumpFlag = true;
            }
            bMonitoring = true;

            if (mExecutorService == null || mExecutorService.isShutdown()) {
                Logger2.log();
                mExecutorService = Executors.newSingleThreadScheduledExecutor();
            }
        }

        /**
         * Synchronized so counting, cancelling and submitting stay in order when updates arrive
         * quickly. A running comparison is cancelled because the newer frame supersedes it. If the
         * executor is gone, the callback fires at once so a waiting sequence is not stuck.
         */
        @Override
        public synchronized void exec(SurfaceTexture surfaceTexture, final ISurfaceTextureEventFilter.ICallback callback, final boolean bForce) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {bMonitoring});
            if (!bMonitoring || mXvInternal.getTextureView() == null) return;
            if (mExecutorService == null || mExecutorService.isShutdown()) {
                Logger2.log();
                if (callback != null) {
                    callback.onNotify();
                    Logger2.log();
                }
                return;
            }

            final int targetIndex = mTargetIndexForCurrentSequence;
            // Sequence number for log lines only. It is shared across activations and never reset.
            final int requestId = nComparatorCount++;
            if (lastComparison != null && !lastComparison.isDone()) {
                Logger2.log();
                lastComparison.cancel(true);
            }

            nExecCount++;
            if (nExecCount > nMacExecCount) {
                if (callback != null) {
                    callback.onNotify();
                }
                return;
            }

            try {
                Logger2.log(requestId);
                lastComparison = mExecutorService.submit(new Runnable() {
                    private final boolean bJump = mbJumpFlag;

                    @Override
                    public void run() {
                        try {
                            LogHolder.instance.getClass();
                            Logger2.log(new Object[] {requestId});
                            // cancel(true) interrupts the thread. Checking here stops a superseded
                            // comparison before it grabs a frame.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                            Logger2.log(requestId, targetIndex);
                            mXvInternal.getTextureView().getBitmap(currentBitmap);
                            if (currentBitmap != null) {
                                debugCapture("exec", "capture_new", mCurrentPageInfo, currentBitmap);
                                boolean bContentUpdated;
                                // Normal page turns compare against the reference with threshold
                                // 30, or 0 when forced.
                                if (lastBitmap != null && !mbJumpFlag) {
                                    Logger2.log(requestId, targetIndex);
                                    bContentUpdated = PixelCompare.compare(bForce ? 0 : 30,
                                            currentBitmap);
                                    Logger2.log(requestId, bContentUpdated, targetIndex);
                                } else {
                                    Logger2.log(requestId);
                                    // Jump mode has no previous page to compare with. Without book
                                    // info, the frame never counts as updated. Otherwise the
                                    // result is the background-colour isUniform check, made only
                                    // when the white check returned true; if the white check
                                    // returns false, the result is false.
                                    if (mBookInfo != null) {
                                        // comparing to white
                                        if (PixelCompare.isUniform(currentBitmap,
                                                Color.argb(0xFF, 0xFF, 0xFF, 0xFF),
                                                bForce ? 0 : kExcludeLines)) {
                                            Logger2.log(requestId);
                                            // comparing to background color.
                                            int nColor = getDefaultBackgroundColor();
                                            Logger2.log(new Object[] {nColor});
                                            bContentUpdated = PixelCompare.isUniform(
                                                    currentBitmap, nColor,
                                                    bForce ? 0 : kExcludeLines);
                                            Logger2.log(requestId,bContentUpdated? "updated":"NOT updated");
                                        } else {
                                            Logger2.log(requestId);
                                            bContentUpdated = false;
                                        }
                                    } else {
                                        bContentUpdated = false;
                                    }
                                }
                                // Checked again after the slow comparison, so a comparison
                                // cancelled in the meantime never notifies.
                                if (Thread.interrupted()) {
                                    throw new InterruptedException();
                                }
                                if (bContentUpdated) {
                                    if (callback != null) {
                                        Logger2.log();
                                        callback.onNotify();
                                    }
                                    // Stops the executor after the first accepted frame. Later
                                    // exec calls in this activation then reach the early notify
                                    // path instead of comparing again.
                                    mExecutorService.shutdownNow();
                                    Logger2.log(requestId);
                                } else {
                                    Logger2.log(requestId);
                                }
                            }
                        } catch (InterruptedException e) {
                            LogHolder.instance.getClass();
                            Logger2.log(new Object[] {requestId});
                        } finally {
                            Logger2.log(requestId);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                LogHolder.instance.getClass();
                Logger2.log(new Object[] {e.getMessage()});
            }
        }

        /**
         * Writes a scaled PNG of a frame into the external cache directory on a separate thread.
         * Ext-flag bits 0x20, 0x40 and 0x80 select scale 0.1, 0.5 and 1.0. Later checks overwrite
         * earlier ones, so flags 0x60 give 0.5. The name is month-day_hhmmss.millis_kind_index,
         * with index -1 when there is no page.
         */
        private void debugCapture(final String tag, final String kind, final IEpubPageInfo pageInfo, Bitmap bitmap) {
            if (!(mReaderApplication instanceof ReaderApplication)) {
                return;
            }
            ReaderApplication readerApplication = (ReaderApplication)mReaderApplication;
            int extFlag = readerApplication.getExtFlags();
            if ((extFlag & 0xe0) != 0) {
                int n = -1;
                if (pageInfo != null) {
                    n = pageInfo.getStartIndex();
                }
                final Bitmap target = Bitmap.createBitmap(bitmap);
                float ratio = 0;
                if ((extFlag & 0x20) != 0) {
                    ratio = 0.1f;
                }
                if ((extFlag & 0x40) != 0) {
                    ratio = 0.5f;
                }
                if ((extFlag & 0x80) != 0) {
                    ratio = 1.0f;
                }
                if (ratio > 0.0f) {
                    final Calendar calendar = Calendar.getInstance();
                    final float scaleRatio = ratio;
                    final String filename = String.format(Locale.US, "%02d-%02d_%02d%02d%02d.%03d_%s_%d",
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND),
                            calendar.get(Calendar.MILLISECOND),
                            kind, n);
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {tag,filename});
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Context context = mContext;

                            Bitmap src = target;
                            String fileBase = filename;
                            float ratio = scaleRatio;

                            final Matrix matrix = new Matrix();
                            matrix.setScale(ratio, ratio);
                            Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

                            try {
                                File path = context.getExternalCacheDir();
                                File file = new File(path, fileBase + ".png");
                                FileOutputStream fos = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bitmap.recycle();
                            src.recycle();
                        }
                    });

                    thread.start();
                }
            }
        }

        /**
         * Recycles both comparison bitmaps and nulls them. init must run again before monitoring
         * can work.
         */
        @Override
        public void dispose() {
            LogHolder.instance.getClass();
            Logger2.log();

            if ( lastBitmap!=null && !lastBitmap.isRecycled()) {
                lastBitmap.recycle();
            }
            lastBitmap = null;

            if ( currentBitmap!=null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
            currentBitmap = null;
        }

        /**
         * Stops any queued or running comparison; the next activate creates a new executor.
         */
        @Override
        public void reset() {
            LogHolder.instance.getClass();
            Logger2.log();
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdownNow();
            }
        }
    }

    /**
     * Call order: init when the surface exists, activate at the start of each sequence, exec per
     * frame, skipToNextEvent to keep watching, reset on pause, dispose when the surface or view
     * goes away.
     */
    public interface ISurfaceTextureEventFilter {

        public interface ICallback {
            void onNotify();
        }

        void skipToNextEvent();

        void activate(boolean bJump);

        void exec(SurfaceTexture surfaceTexture, ICallback callback, boolean bForce);

        void reset();

        void init(int w, int h);

        void dispose();
    }

    /**
     * Goes through the surface listener so activation is serialized with onSurfaceTextureUpdated
     * on the listener's lock.
     */
    private void setMonitoringOn(boolean bJumpFlag) {
        mSurfaceTextureListener.setMonitoringOn(bJumpFlag);
    }

    /**
     * Stores the current texture frame as the page image for pageInfo, and only in page-management
     * mode. A page-data entry sized to the view is created first; it is marked valid only after
     * the pixels are copied. pageInfo must not be null, because its index is logged.
     */
    private void captureScreenImpl(IEpubPageInfo pageInfo) {
        LogHolder.instance.getClass();
        Logger2.log(new Object[] {pageInfo.getStartIndex()});

        if (bPageManagement) {
            IPageData pageData = mPageDataProvider.createPageData(getWidth(), getHeight(), pageInfo);
            if (mXvInternal.getTextureView() != null ) {
                final Bitmap bitmap = pageData.getImageData();
                mXvInternal.getTextureView().getBitmap(bitmap);
                pageData.setValid(true);
            } else {
                Logger2.warn();
            }
        }
    }

    private IEpubView2.ICallback getEpubView2Callback() {
        return mEpubView2Callback;
    }

    private IEpubView2.ISearchCallback getSearchCallback() {
        return mSearchCallback;
    }

    private IEpubPackage getEpubPackage() {
        return mEpubPackage;
    }

    private ICommandManager getCommandManager() {
        return mCommandManager;
    }

    /**
     * Asks the page for its table-of-contents location. The script result is a JSON string literal
     * holding JSON, so the tokener unwraps the string before parsing it. A missing errorCode reads
     * as -1 and is only logged; a non-negative one stores the URL and font size in the package.
     */
    private void updateTocUrl() {
        if (mEpubPackage != null) {
            LogHolder.instance.getClass();
            Logger2.log();
            final String script = GriffinScript.getToc();
            callJs(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        JSONTokener tokener = new JSONTokener(value);
                        final JSONObject object = new JSONObject((String)tokener.nextValue());
                        int errorCode = object.optInt("errorCode", -1);
                        if (errorCode>=0) {
                            String url = object.optString("url");
                            int fontSize = object.optInt("fontSize");
                            LogHolder.instance.getClass();
                            Logger2.log(new Object[]{url, fontSize});
                            getEpubPackage().setTocUrlString(url, fontSize);
                            return;
                        }
                        LogHolder.instance.getClass();
                        Logger2.log(new Object[]{errorCode});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Logger2.log();
        }
    }

    /**
     * Syncs markups with the page in three async steps. First it reads the highlights the page has
     * drawn, keeping those that hit a cached page. Then it compares them with the store to decide
     * whether cached images are stale. Last it sends the bookmark list and then the highlight
     * list. The callback runs only after the second send, and not at all if the package is closed
     * or building the bookmark payload fails.
     */
    private void setMarkups(final ISetMarkupCallback callback) {
        if (mEpubPackage != null) {
            final List<mark> capturedHighlightList = new LinkedList<>();
            callJs(GriffinScript.requestHighlightArray(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeJsString(value));
                        LogHolder.instance.getClass();
                        Logger2.log(new Object[] {jsonObject.toString(2)});
                        JSONArray array = jsonObject.optJSONArray("highlightedList");
                        if (array != null) {
                            for (int i=0;i<array.length(); i++) {
                                JSONObject o = array.optJSONObject(i);
                                String startCfiString = o.optString("startCfi");
                                String endCfiString = o.optString("endCfi");
                                if (!TextUtils.isEmpty(startCfiString)) {
                                    // Only highlights that fall on a cached page image matter;
                                    // others cannot make a cached image stale.
                                    if (mPageDataProvider.hitTestCfi(startCfiString, endCfiString)) {
                                        mark highlightMark = new mark(startCfiString, endCfiString);
                                        capturedHighlightList.add(highlightMark);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogHolder.instance.getClass();
                    Logger2.log();

                    final List<IEpubMarkup> serializedMarkups = getEpubPackage().getMarkupStore().getMarkups();
                    final JSONArray bookmarkList = new JSONArray();
                    final JSONArray highlightList = new JSONArray();
                    boolean bRedraw = false;

                    if (serializedMarkups != null) {
                        for (IEpubMarkup markup : serializedMarkups) {
                            if (markup instanceof IEpubBookmark) {
                                bookmarkList.put(MarkupFactory.serializeBookmark((IEpubBookmark)markup));
                            }
                            if (markup instanceof IEpubHighlight) {
                                highlightList.put(MarkupFactory.serializeHighlight((IEpubHighlight)markup));
                                String startCfiString = markup.getStartCfi();
                                String endCfiString = markup.getEndCfi();
                                boolean bSkip = false;
                                // A stored highlight already drawn on a cached page needs no
                                // redraw; marking it lets the pass below find drawn highlights
                                // that the store no longer has.
                                for (mark highlightMark : capturedHighlightList) {
                                    if (highlightMark.equals(startCfiString, endCfiString)) {
                                        highlightMark.setIgnore();
                                        bSkip = true;
                                        break;
                                    }
                                }
                                if (!bSkip) {
                                    if (mPageDataProvider.hitTestCfi(startCfiString, endCfiString)) {
                                        bRedraw = true;
                                    }
                                }
                            }
                        }
                    }
                    // Example: the page drew A and B on cached pages but the store holds only A. A
                    // is marked ignored, B stays unmarked, and bRedraw becomes true. With the
                    // store holding exactly A and B, bRedraw stays false.
                    if (!bRedraw) {
                        for (mark highlightMark : capturedHighlightList) {
                            if (!highlightMark.isIgnored()) {
                                bRedraw = true;
                                break;
                            }
                        }
                    }
                    final boolean fRedraw = bRedraw;
                    try {
                        JSONObject rawData = new JSONObject();
                        rawData.put("bookmarkList", bookmarkList);
                        callJs(GriffinScript.setBookmarkList(rawData), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                try {
                                    JSONObject rawData = new JSONObject();
                                    rawData.put("highlightedList", highlightList);
                                    callJs(GriffinScript.updateHighlightArray(rawData), new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            if (callback != null) {
                                                callback.onCompleted(fRedraw);
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    LogHolder.instance.getClass();
                                    Logger2.log(new Object[]{e.toString()});
                                }
                                LogHolder.instance.getClass();
                                Logger2.log();
                            }
                        });
                    } catch (JSONException e) {
                        LogHolder.instance.getClass();
                        Logger2.log(new Object[]{e.toString()});
                    }
                }
            });
        }
    }

    /**
     * A start/end CFI pair captured from the page during setMarkups. The ignore flag marks pairs
     * that also exist in the markup store.
     */
    public static class mark {
        private String startCfiString;
        private String endCfiString;
        private boolean bRemoved;

        public mark(String startCfiString, String endCfiString) {
            this.startCfiString = startCfiString;
            this.endCfiString = endCfiString;
            bRemoved = false;
        }

        /**
         * An overload, not Object.equals. Start strings must match exactly. A null end matches
         * only a null end. The start must not be null; setMarkups creates marks only for non-empty
         * starts.
         */
        public boolean equals(String startCfi, String endCfi) {
            if (startCfiString.equals(startCfi)) {
                if (endCfiString == null) {
                    return endCfi == null;
                }
                return endCfiString.equals(endCfi);
            }
            return false;
        }

        public boolean isIgnored() {
            return bRemoved;
        }

        public void setIgnore() {
            bRemoved = true;
        }
    }

    /* call javascript from anywhere. */
    /* if the method is called on the UI thread then direct,
       otherwise, posts it to the UI thread. */
    private void callJs(final String value) {
        // Page scripts must run on the UI thread. Listener callbacks from the JS bridge and the
        // comparison executor can arrive on other threads.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {value});
            evaluateJavascript(value, null);
        } else {
            LogHolder.instance.getClass();
            final long timestamp = System.currentTimeMillis();
            Logger2.log(new Object[] {value, timestamp});
            post(new Runnable() {
                @Override
                public void run() {
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {value,timestamp});
                    evaluateJavascript(value, null);
                }
            });
        }
    }

    /* call javascript from anywhere. */
    /* if the method is called on the UI thread then direct,
       otherwise, posts it to the UI thread. */
    private void callJs(final String value, final ValueCallback<String> callback) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {value});
            evaluateJavascript(value, callback);
        } else {
            LogHolder.instance.getClass();
            final long timestamp = System.currentTimeMillis();
            Logger2.log(new Object[] {value, timestamp});
            post(new Runnable() {
                @Override
                public void run() {
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {value, timestamp});
                    evaluateJavascript(value, callback);
                }
            });
        }
    }

    /**
     * Direction 0 moves forward by +1, direction 1 forward by -1. Example: index 5 with direction
     * 1 gives 4 forward and 6 backward. An unknown direction (-1) throws. An index of -1, no
     * package, or any other direction returns -1.
     */
    private int calcIndex(int index, boolean bForward) {
        if (index != -1 && mEpubPackage != null) {
            int epubDirection = mEpubPackage.getDirection();
            if (epubDirection == -1) {
                throw new BookInfoException();
            } else if (epubDirection == 0) {
                return bForward ? index+1 : index-1;
            } else if (epubDirection == 1) {
                return bForward ? index-1 : index+1;
            }
        }
        return -1;
    }

    public class BookInfoException extends RuntimeException {
        private BookInfoException() {
        }
    }

    /**
     * Reapplies the stored pre-zoom values without changing them.
     */
    private void restoreNotifySettingsToXWalk() {
        setSettingsToXWalk(bEnableFling, bEnableSnapPoint);
    }

    /**
     * Used while zoomed: fling off, snap points on unless the page transition is 2. The stored
     * values are left untouched so restore can return to them.
     */
    private void disableNotifySettingsToXWalk() {
        setSettingsToXWalk(false, mEpubPackage.getSetting().getPageTransition() != 2);
    }

    /**
     * Stores the values for a later restore and applies them.
     */
    private void setNotifySettingsToXWalk(boolean bEnableFling, boolean bEnableSnapPoint) {
        this.bEnableFling = bEnableFling;
        this.bEnableSnapPoint = bEnableSnapPoint;
        setSettingsToXWalk(bEnableFling, bEnableSnapPoint);
    }

    /**
     * Passes the settings through environment variables. A fresh millisecond timestamp is written
     * on every call alongside the two TRUE/FALSE flags.
     */
    private void setSettingsToXWalk(boolean bEnableFling, boolean bEnableSnapPoint) {
        final SysUtils sysUtils = new SysUtils();
        sysUtils.setEnv("SSKWVE_VIEWER_SETTINGS_UPDATED", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        sysUtils.setEnv("SSKWVE_ENABLE_FLING", bEnableFling? "TRUE" : "FALSE");
        sysUtils.setEnv("SSKWVE_ENABLE_SNAPPOINT", bEnableSnapPoint? "TRUE" : "FALSE");
    }

    /**
     * Adds bookmark tap squares to the page's own tap-area list, in its top corners. The side is
     * 8% of the view's shorter edge, at least 48 dip, in dip units. Example: 1080x1920 px at
     * density 3 gives 86.4 px, raised to 144 px, so 48. Nothing is added in the omf view, without
     * a viewport or tap list, or for pages with no top CFI.
     */
    private void setTapAreaForBasicOperation(final IEpubPageInfo pageInfo) {
        final IEpubViewport viewport = pageInfo.getViewport();
        final List<IEpubTapArea> tapAreaList = pageInfo.getTapAreas();

        if (viewport != null && tapAreaList != null && mEpubPackage != null) {
            final float dip = getContext().getResources().getDisplayMetrics().density;

            final float kBookmark_LenMin = 48 * dip;
            final float kBookmarkTapArea = 0.08f;

            final float tapSize = (getWidth() > getHeight() ? getHeight() : getWidth()) * kBookmarkTapArea;
            final float _t = ((tapSize < kBookmark_LenMin) ? kBookmark_LenMin : tapSize) / dip;
            if (!mEpubPackage.getSetting().getOmfView()) {
                // View type 0 is one centred page, with its square at the top-right for direction
                // 0 and the top-left for direction 1. View type 1 is a spread. For direction 0 the
                // lower page's square is at the left page's top-left and the higher page's at the
                // right page's top-right; direction 1 swaps which page owns each corner.
                switch (pageInfo.getViewType()) {
                    case 0:
                        final RectF vrCenter = viewport.getCenterViewport();
                        if (vrCenter != null) {
                            switch (mEpubPackage.getDirection()) {
                                case 0:
                                    if (!TextUtils.isEmpty(pageInfo.getLowerPageTopCfi()))
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrCenter.right-_t, vrCenter.top, vrCenter.right, vrCenter.top+_t, pageInfo.getLowerPageTopCfi(), 0, pageInfo.getLowerBookmarkText()));
                                    break;
                                case 1:
                                    if (!TextUtils.isEmpty(pageInfo.getLowerPageTopCfi()))
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrCenter.left, vrCenter.top,vrCenter.left+_t, vrCenter.top+_t, pageInfo.getLowerPageTopCfi(), 0, pageInfo.getLowerBookmarkText()));
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        final RectF vrLeft = viewport.getLeftViewport();
                        final RectF vrRight = viewport.getRightViewport();
                        switch (mEpubPackage.getDirection()) {
                            case 0:
                                if (vrLeft != null && !TextUtils.isEmpty(pageInfo.getLowerPageTopCfi())) {
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrLeft.left, vrLeft.top, vrLeft.left+_t, vrLeft.top+_t, pageInfo.getLowerPageTopCfi(), 0, pageInfo.getLowerBookmarkText()));
                                }
                                if (vrRight != null && !TextUtils.isEmpty(pageInfo.getHigherPageTopCfi())) {
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrRight.right-_t, vrRight.top, vrRight.right, vrRight.top+_t, pageInfo.getHigherPageTopCfi(), 1, pageInfo.getHigherBookmarkText()));
                                }
                                break;
                            case 1:
                                if (vrLeft != null && !TextUtils.isEmpty(pageInfo.getHigherPageTopCfi())) {
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrLeft.left, vrLeft.top, vrLeft.left+_t, vrLeft.top+_t, pageInfo.getHigherPageTopCfi(), 1, pageInfo.getHigherBookmarkText()));
                                }
                                if (vrRight != null && !TextUtils.isEmpty(pageInfo.getLowerPageTopCfi())) {
                                    tapAreaList.add(EpubTapAreaBookmark.newInstance(vrRight.right-_t, vrRight.top, vrRight.right, vrRight.top+_t, pageInfo.getLowerPageTopCfi(), 0, pageInfo.getLowerBookmarkText()));
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registers one handler per notification type, each wrapping the matching listener field.
     * Field initialization must have finished first, which the constructor ensures by calling this
     * after it.
     */
    private IGriffinParser setupGriffinParser() {
        final IGriffinParser griffinParser = GriffinParser.newInstance();
        griffinParser.add(GriffinBookInfoNotification.newInstance(mBookInfoNotificationListener));
        griffinParser.add(GriffinPageChanged.newInstance(mPageChangedListener));
        griffinParser.add(GriffinNoNextPageNotification.newInstance(mNoNextPageNotificationListener));
        griffinParser.add(GriffinNoPrevPageNotification.newInstance(mNoPrevPageNotificationListener));
        griffinParser.add(GriffinTurnPageAreaTappedNotification.newInstance(mTurnPageAreaTappedNotificationListener));
        griffinParser.add(GriffinOverlayAreaTappedNotification.newInstance(mOverlayAreaTappedNotificationListener));
        griffinParser.add(GriffinPreloadRangeUpdateNotification.newInstance(mPreloadRangeNotificationListener));
        griffinParser.add(GriffinInternalLinkTappedNotification.newInstance(mInternalLinkTappedNotificationListener));
        griffinParser.add(GriffinOnCompleteSetting.newInstance(mOnCompleteSettingListener));
        griffinParser.add(GriffinFinishPageNumCalcNotification.newInstance(mFinishPageNumCalcNotificationListener));
        griffinParser.add(GriffinAddBookmarkNotification.newInstance(mAddBookmarkNotificationListener));
        griffinParser.add(GriffinDelBookmarkNotification.newInstance(mDelBookmarkNotificationListener));
        griffinParser.add(GriffinOnAddHighlight.newInstance(mOnAddHighlightListener));
        griffinParser.add(GriffinOnDeleteHighlight.newInstance(mOnDeleteHighlightListener));
        griffinParser.add(GriffinOnSelectHighlight.newInstance(mOnSelectHighlightListener));
        griffinParser.add(GriffinOnSearchProgress.newInstance(mOnSearchProgressListener));
        griffinParser.add(GriffinOnSearchComplete.newInstance(mOnSearchCompleteListener));
        return griffinParser;
    }

    /**
     * Entry point for every page notification. Listeners reached from here post UI work with
     * post() or use callJs, which accepts any thread.
     */
    @JavascriptInterface
    public void setResult(String message) {
        LogHolder.instance.getClass();
        Logger2.log(new Object[] {message});
        mGriffinParser.parse(getContext(), message);
    }

    /**
     * Unquotes a string returned from a page script and undoes common escapes. Example: the raw
     * value "{\"k\":\"v\"}", quotes included, becomes {"k":"v"}. Null or empty input is returned
     * unchanged.
     */
    private String decodeJsString(String s) {
        String returnValue = s;
        if (!TextUtils.isEmpty(s)) {
            returnValue = returnValue.trim();
            boolean bOctets = returnValue.startsWith("\"") && returnValue.endsWith("\"");
            if (bOctets) {
                returnValue = returnValue.substring(1, returnValue.length() - 1);
            }
            returnValue = returnValue.replace("\\\\", "\\");
            returnValue = returnValue.replace("\\\"", "\"");
            returnValue = returnValue.replace("\\'", "'");
            returnValue = returnValue.replace("\\n", "\n");
            returnValue = returnValue.replace("\\r", "\r");
            returnValue = returnValue.replace("\\t", "\t");
        }
        return returnValue;
    }

    /**
     * Applies a successful page change. It sets the page direction, resets the cache on an initial
     * page and updates cached page data, which may report bookmark status changes. It then adds
     * bookmark tap areas and completes the pending move when the page actually moved. Finally it
     * redraws the bookmark and debug views.
     */
    private void processPageChanged(final IEpubPageInfo pageInfo) {
        LogHolder.instance.getClass();
        Logger2.log(new Object[]{pageInfo.getStartIndex()});
        if (getEpubPackage() != null) {
            GriffinPageChanged.setPageDirection(pageInfo, getEpubPackage().getDirection());
        }
        if (pageInfo.isInitialInfo()) {
            Logger2.log();
            mPageDataProvider.reset();
            if (mEpubView2Callback != null) {
                mEpubView2Callback.onInitialLoad(pageInfo);
            }
        }
        mPageDataProvider.updatePageData(pageInfo, new IPageDataProvider.IUpdateBookmarkCallback() {
            @Override
            public void onModified(IPageData data) {
                if (getEpubView2Callback() != null) {
                    getEpubView2Callback().onChangeBookmarkStatus(data.getPageInfo());
                }
            }
        });
        setTapAreaForBasicOperation(pageInfo);
        // Initial pages and, in the omf view, every page change replace the current page and
        // complete the pending command. In the normal view only a change of start index does. A
        // same-index message only refreshes the two bookmark flags and leaves the command pending.
        // With no current page and a non-initial message, neither the page nor the command is
        // updated here.
        if (pageInfo.isInitialInfo()) {
            Logger2.log(mCurrentCommand != null? mCurrentCommand.toString() : "null");
            mCurrentPageInfo = pageInfo;
            if (mCurrentCommand != null) {
                ICommandManager.IMoveCommand command = mCurrentCommand;
                mCurrentCommand = null;
                command.onCompleted(mCommandManager, pageInfo);
            }
        } else if (mCurrentPageInfo != null) {
            if (getEpubPackage().getSetting().getOmfView()) {
                Logger2.log(mCurrentCommand != null? mCurrentCommand.toString() : "null");
                mCurrentPageInfo = pageInfo;
                if (mCurrentCommand != null) {
                    ICommandManager.IMoveCommand command = mCurrentCommand;
                    mCurrentCommand = null;
                    command.onCompleted(mCommandManager, pageInfo);
                }
            } else {
                if (mCurrentPageInfo.getStartIndex() != pageInfo.getStartIndex()) {
                    Logger2.log(mCurrentCommand != null? mCurrentCommand.toString() : "null");
                    mCurrentPageInfo = pageInfo;
                    if (mCurrentCommand != null) {
                        ICommandManager.IMoveCommand command = mCurrentCommand;
                        mCurrentCommand = null;
                        command.onCompleted(mCommandManager, pageInfo);
                    }
                } else {
                    Logger2.log(new Object[]{mCurrentPageInfo.getLowerPageHasBookmark(), mCurrentPageInfo.getHigherPageHasBookMark(),
                            pageInfo.getLowerPageHasBookmark(), pageInfo.getHigherPageHasBookMark()});
                    boolean bModified0 = mCurrentPageInfo.getLowerPageHasBookmark() != pageInfo.getLowerPageHasBookmark();
                    boolean bModified1 = mCurrentPageInfo.getHigherPageHasBookMark() != pageInfo.getHigherPageHasBookMark();
                    if (bModified0 || bModified1) {
                        mCurrentPageInfo.updateBookmark(pageInfo.getLowerPageHasBookmark(), pageInfo.getHigherPageHasBookMark());
                    }
                }
            }
        }

        if (mBookmarkView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mBookmarkView.invalidate();
                }
            });
        }
        if (mDebugMonitor != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    LogHolder.instance.getClass();
                    Logger2.log();
                    mDebugMonitor.invalidate();
                }
            });
        }
    }

    /**
     * Colour used to clear reference frames and in jump-mode frame checks. Layout 1 is mid grey
     * (128). Layout 0 follows the background setting 0, 1 or 2. Anything else, or no package,
     * returns 0, which is fully transparent black.
     */
    private int getDefaultBackgroundColor() {
        if (mEpubPackage != null) {
            switch (mEpubPackage.getLayout()) {
                case 1:
                    return Color.argb(0xff, 128, 128, 128);
                case 0:
                    LogHolder.instance.getClass();
                    Logger2.log();
                    switch (mEpubPackage.getSetting().getBackground()) {
                        case 0:
                            return Color.argb(0xff, 0xff, 0xff, 0xff);
                        case 1:
                            return Color.argb(0xff, 0x00, 0x00, 0x00);
                        case 2:
                            return Color.argb(0xff, 0xe7, 0xd7, 0xbb);
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Converts between view pixels and CSS units using the renderer's device scale and page scale.
     */
    public static class CoordUtils {
        private final RenderCoordinates mRenderCoordinates;

        public CoordUtils(RenderCoordinates renderCoordinates) {
            mRenderCoordinates = renderCoordinates;
        }

        /**
         * Example: min 1, max 4; a request of 6 gives 4 and a request of 0.5 gives 1.
         */
        public float clampPageScaleFactorF(float pageScaleFactor) {
            return Math.min(mRenderCoordinates.getMaxPageScaleFactor(), Math.max(mRenderCoordinates.getMinPageScaleFactor(), pageScaleFactor));
        }

        public float getDipScale() {
            return mRenderCoordinates.getDeviceScaleFactor();
        }

        /**
         * Offset that keeps CSS point r fixed when zooming from the current scale to
         * pageScaleFactor. Example: current 1, new 2, r = (100, 40) gives s = 0.5 and offset (50,
         * 20).
         */
        public PointF getLocalScrollOffsetInCssCs(float pageScaleFactor, PointF r) {
            float p0 = getPageScaleFactorF();
            PointF centerOffset = new PointF();
            float s = (pageScaleFactor - p0) / pageScaleFactor;
            centerOffset.set(r.x * s, r.y * s);
            return centerOffset;
        }

        public float getPageScaleFactorF() {
            return mRenderCoordinates.getPageScaleFactor();
        }

        // Converts a length in view coordinates to CSS coordinates at the current scale.
        public float lenInAViewCs2CssCsF(float len) {
            return lenInAViewCs2CssCsF(len, mRenderCoordinates.getPageScaleFactor());
        }

        // Converts a length in view coordinates to CSS coordinates at the given scale.
        public float lenInAViewCs2CssCsF(float len, float scaleFactor) {
            // Example: length 300 px with dip scale 3 and page scale 2 is 50 CSS units. A zero
            // product returns 0 instead of dividing by zero.
            float s = getDipScale()*scaleFactor;
            if (s==0.0f) return 0.0f;
            return len / s;
        }
    }

    /**
     * Releases every queued request with an id not greater than requestId, oldest first, running
     * each callback on the caller's thread. Example: queue 3, 5, 7 and id 5 runs 3 and 5; 7 stays,
     * and so does the timeout. The timeout is cancelled only when the queue is empty.
     */
    private synchronized void receiveRequestId(int requestId) {
        LogHolder.instance.getClass();
        Logger2.log();
        IEpubView2.ISettingCallback callback;
        for (SettingRequest srq: mSettingRequestList) {
            if (srq.requestId <= requestId) {
                LogHolder.instance.getClass();
                Logger2.log(new Object[] {srq.requestId});
                mSettingRequestList.remove(srq);
                callback = srq.callback;
                if (callback != null) {
                    callback.onCompleted(srq.requestId);
                }
            }
        }
        if (mSettingRequestList.size()==0) {
            removeCallbacks(mSettingTimeout);
        }
        LogHolder.instance.getClass();
        Logger2.log();
    }

    public class SettingRequest {
        int requestId;
        IEpubView2.ISettingCallback callback;

        public SettingRequest(int requestId, IEpubView2.ISettingCallback callback) {
            this.requestId = requestId;
            this.callback = callback;
        }
    }

    /**
     * Wraps the texture view's original listener. Each event first updates the frame filter and
     * then goes to the original listener, so rendering still sees every event.
     */
    public class LocalSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        private TextureView.SurfaceTextureListener mOrgListener;

        ISurfaceTextureEventFilter.ICallback mFilterCallback;

        public LocalSurfaceTextureListener(TextureView.SurfaceTextureListener orgListener) {
            mOrgListener = orgListener;

            mFilterCallback = new ISurfaceTextureEventFilter.ICallback() {
                @Override
                public void onNotify() {
                    mCaptureScreenSync.notifySurfaceTextureUpdated();
                }
            };
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[]{w,h});
            // Sizes the comparison bitmaps before the original listener starts rendering, so the
            // first frames can already be compared.
            mSurfaceTextureEventFilter.init(w, h);
            mOrgListener.onSurfaceTextureAvailable(surfaceTexture, w, h);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            LogHolder.instance.getClass();
            Logger2.log();

            // Frees the comparison bitmaps together with the surface they were sized to.
            mSurfaceTextureEventFilter.dispose();
            return mOrgListener.onSurfaceTextureDestroyed(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[]{w,h});
            mSurfaceTextureEventFilter.init(w, h);
            mOrgListener.onSurfaceTextureSizeChanged(surfaceTexture, w, h);
        }

        /**
         * Synchronized with setMonitoringOn so a frame is never tested while activate is replacing
         * the reference.
         */
        @Override
        public synchronized void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {mTargetIndexForCurrentSequence});

            mSurfaceTextureEventFilter.exec(surfaceTexture, mFilterCallback, false);

            Logger2.log();
            mOrgListener.onSurfaceTextureUpdated(surfaceTexture);
        }

        public synchronized void setMonitoringOn(boolean bJumpFlag) {
            LogHolder.instance.getClass();
            Logger2.log();
            mSurfaceTextureEventFilter.activate(bJumpFlag);
        }
    }

    /**
     * Drops the package when it closes. Commands and listeners check getEpubPackage and skip their
     * work once it is null.
     */
    public class LocalEpubPackageNotificationListener implements IEpubPackage.INotificationListener {
        private LocalEpubPackageNotificationListener() {
        }

        @Override
        public void onClose() {
            LogHolder.instance.getClass();
            Logger2.log();
            mPageDataProvider.reset();
            mEpubPackage = null;
        }
    }

    public class UIClient extends XWalkUIClient {
         public UIClient(XWalkView view) {
             super(view);
         }

        /**
         * Reports the new scale to the client, switches fling and snap settings for zoomed and
         * unzoomed states, and tells the page its view scale. mCurrentPageScaleFactor is updated
         * before isZoomState is next asked.
         */
        @Override
         public void onPageScaleFactorChanged (XWalkView view,
                    float oldPageScaleFactor,
                    float newPageScaleFactor,
                    float oldMaxPageScaleFactor,
                    float newMaxPageScaleFactor) {
             LogHolder.instance.getClass();
             Logger2.log( new Object[] {oldPageScaleFactor,newPageScaleFactor });
            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onPageScaleFactorChanged(newPageScaleFactor);
             }

            // Any scale other than exactly 1 counts as zoom and turns fling off. Returning to 1
            // reapplies the stored values.
            if (newPageScaleFactor != 1.0f) {
                disableNotifySettingsToXWalk();
            } else {
                restoreNotifySettingsToXWalk();
            }

            evaluateJavascript(GriffinScript.setViewScale(newPageScaleFactor), null);
            mCurrentPageScaleFactor = newPageScaleFactor;
            if (mBookmarkView != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mBookmarkView.invalidate();
                    }
                });
            }
            super.onPageScaleFactorChanged(view, oldPageScaleFactor, newPageScaleFactor, oldMaxPageScaleFactor, newMaxPageScaleFactor);
         }

        @Override
        public void onPinchViewportOffsetChanged(XWalkView view, float x, float y) {
            super.onPinchViewportOffsetChanged(view, x, y);
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {x, y});
            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onPinchViewportOffsetChanged(x, y);
            }
        }
    }

    public class ResourceClient extends XWalkResourceClient {
        final private IResourceProvider mResourceProvider;

        public ResourceClient(EpubView epubView, IResourceProvider resourceProvider) {
            super(epubView);

            mResourceProvider = resourceProvider;
        }

        /**
         * Audio links are never intercepted and load normally. Otherwise a direct response from
         * the resource provider wins, then the base client's response. An IOException returns
         * null, so the request loads normally.
         */
        @Override
        public WebResourceResponse shouldInterceptLoadRequest (XWalkView view, String url) {
            WebResourceResponse response = null;
            try {
                if (MimeTypeTable.isAudioLink(url)) {
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {url});
                    return null;
                }
                WebResourceResponse directResponse = (mResourceProvider != null ? mResourceProvider.getDirectResponse(url) : null);
                if (directResponse == null) {
                    response = super.shouldInterceptLoadRequest(view, url);
                } else {
                    response = directResponse;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {url, (response==null ? "null" : response.toString())});
            return response;
        }

        /**
         * Lets only URLs under the package's startup URL load in the view. griffin-notification
         * URLs are swallowed without loading. Every other URL is handed to the client as an
         * external link and kept out of the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {url });
            if (getEpubPackage() != null && url.startsWith(getEpubPackage().getStartupUrlString())) {
                Logger2.log();
                return false;
            }
            if (url.startsWith("griffin-notification://")) {
                Logger2.log();
                return true;
            }
            if (getEpubView2Callback() != null) {
                getEpubView2Callback().onExternalLinkTapped(url);
            }
            return true;
        }
    }

    /**
     * Moves one page at a time toward mTargetIndex. Each turn runs a capture sequence whose
     * callback calls process again until the start index matches or an edge is reached. Example:
     * at 3 with target 5 in direction 0, it turns next to 4 and then to 5, and only then captures
     * (if asked), calls back and completes.
     */
    public class CmdMoveTo implements ICommandManager.IMoveCommand {
        private boolean bInterrupted;

        private final IScreenCaptureCallback mCaptureCallback = new IScreenCaptureCallback() {
            @Override
            public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo, boolean bTimeoutOccurred) {
                // A turn that has not reached the target and was not stopped at an edge starts the
                // next turn instead of completing.
                if (!bInterrupted && mTargetIndex != pageInfo.getStartIndex()) {
                    process(commandManager, bTimeoutOccurred);
                    return;
                }
                if (mbCapture) {
                    captureScreenImpl(pageInfo);
                } else {
                    LogHolder.instance.getClass();
                    Logger2.log();
                }
                if (mCallback != null) {
                    mCallback.onCompleted(pageInfo, bTimeoutOccurred);
                }
                commandManager.onCompleted(pageInfo);
            }
        };

        private int mTargetIndex;
        private boolean mbCapture;
        private IEpubView2.IPageChangedCallback mCallback;

        public CmdMoveTo(int targetIndex, boolean bCapture, IEpubView2.IPageChangedCallback pageChangedCallback) {
            mTargetIndex = targetIndex;
            mbCapture = bCapture;
            mCallback = pageChangedCallback;
            toString();
            LogHolder.instance.getClass();
            Logger2.log();
        }

        /**
         * Chooses a page-turn direction from the current page's direction and its index relative
         * to the target. At the first or last page it stops, marks itself interrupted and
         * completes with the current page. With no current page it returns without completing, so
         * the command stays pending.
         */
        private void process(ICommandManager commandManager, boolean bTimeoutOccurred) {
            if (mCurrentPageInfo == null) {
                LogHolder.instance.getClass();
                Logger2.log();
                return;
            }

            LogHolder.instance.getClass();
            Logger2.log();
            int currentIndex = mCurrentPageInfo.getStartIndex();
            if ((currentIndex > mTargetIndex && mCurrentPageInfo.getPageDirection() == 0)
             || (currentIndex < mTargetIndex && mCurrentPageInfo.getPageDirection() == 1)) {
                if (mCurrentPageInfo.isFirstPage()) {
                    Logger2.log(mCurrentPageInfo.getStartIndex());
                    bInterrupted = true;
                    if (mCallback != null) {
                        mCallback.onCompleted(mCurrentPageInfo, bTimeoutOccurred);
                    }
                    commandManager.onCompleted(mCurrentPageInfo);
                    return;
                }
                Logger2.log();
                // Registered before the turn script so the page-changed message can find it.
                mCurrentCommand = CmdMoveTo.this;
                int prevIndex = calcPrevIndex(mCurrentPageInfo.getStartIndex());
                mCaptureScreenSync.startSequence(mCaptureCallback, prevIndex);
                callJs(GriffinScript.pagePrev());
            } else if ((currentIndex < mTargetIndex && mCurrentPageInfo.getPageDirection() == 0)
                    || (currentIndex > mTargetIndex && mCurrentPageInfo.getPageDirection() == 1)) {
                if (mCurrentPageInfo.isLastPage()) {
                    Logger2.log(mCurrentPageInfo.getStartIndex());
                    bInterrupted = true;
                    if (mCallback != null) {
                        mCallback.onCompleted(mCurrentPageInfo, bTimeoutOccurred);
                    }
                    commandManager.onCompleted(mCurrentPageInfo);
                    return;
                }
                Logger2.log();
                mCurrentCommand = CmdMoveTo.this;
                int nextIndex = calcNextIndex(mCurrentPageInfo.getStartIndex());
                mCaptureScreenSync.startSequence(mCaptureCallback, nextIndex);
                callJs(GriffinScript.pageNext());
            } else {
                if (mCallback != null) {
                    mCallback.onCompleted(mCurrentPageInfo, bTimeoutOccurred);
                }
                commandManager.onCompleted(mCurrentPageInfo);
            }
        }

        @Override
        public void execute(ICommandManager commandManager) {
            if (getEpubPackage() == null) {
                LogHolder.instance.getClass();
                Logger2.log();
                return;
            }
            // Cleared on each run, so an earlier edge stop does not suppress stepping.
            bInterrupted = false;
            process(commandManager, false);
        }

        @Override
        public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo) {
            mCaptureScreenSync.notifyReceivePageChanged(commandManager, pageInfo);
        }

        @Override
        public String toString() {
            return "CmdMoveTo(target:" + mTargetIndex + ", " + mbCapture + ", callback)";
        }
    }

    /**
     * Loads the package's startup page with its settings, and the tag as position when given. It
     * runs a capture sequence in jump mode with target -1. When the sequence ends, it reads the
     * TOC location and pushes markups. The callback always gets false for the timeout flag, and no
     * page image is captured.
     */
    public class CmdLoad implements ICommandManager.IJumpCommand {
        private String mCfiString;
        private IEpubView2.IPageChangedCallback mCallback;
        private IScreenCaptureCallback mCaptureCallback;

        public CmdLoad(String cfiString, IEpubView2.IPageChangedCallback callback) {
            mCfiString = cfiString;
            mCallback = callback;
            mCaptureCallback = new IScreenCaptureCallback() {
                @Override
                public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo, boolean bTimeoutOccurred) {
                    LogHolder.instance.getClass();
                    Logger2.log();
                    updateTocUrl();
                    setMarkups(null);
                    if (mCallback != null) {
                        mCallback.onCompleted(pageInfo, false);
                    }
                    commandManager.onCompleted(pageInfo);
                }
            };
        }

        @Override
        public void execute(ICommandManager commandManager) {
            if (getEpubPackage() != null) {
                mCurrentCommand = CmdLoad.this;
                // Stale images from an earlier book must not survive, so the page cache is reset
                // before loading.
                resetPageDataProvider();
                Uri.Builder builder = Uri.parse(getEpubPackage().getStartupUrlString()).buildUpon();
                builder.appendQueryParameter("settings", getEpubPackage().getSetting().loadingParameter());
                if (mCfiString != null) {
                    builder.appendQueryParameter("position", mCfiString);
                }
                String url = builder.toString();
                LogHolder.instance.getClass();
                Logger2.log(new Object[] {url});
                // The jump flag must be set before startSequence, which passes it to the frame
                // filter.
                mCaptureScreenSync.setJumpFlag();
                mCaptureScreenSync.startSequence(mCaptureCallback, -1);
                EpubView.this.load(url, null);
            }
        }

        @Override
        public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo) {
            LogHolder.instance.getClass();
            Logger2.log();
            mCurrentCommand = null;
            mCaptureScreenSync.notifyReceivePageChanged(commandManager, pageInfo);
        }
    }

    @Override
    public void resetPageDataProvider() {
        mPageDataProvider.reset();
        if (mDebugMonitor != null) {
            mDebugMonitor.reset();
        }
    }

    /**
     * Search script built at construction and sent as an immediate command; results return through
     * the search-progress and search-complete listeners.
     */
    public class CmdSearch implements ICommandManager.ICommandImmediately {
        private final String mScript;

        public CmdSearch(String key, int startPosition, int endPosition, int option, String tag) {
            mScript = GriffinScript.search(key, startPosition, endPosition, option, tag);
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {mScript});
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(mScript);
        }
    }

    /**
     * Builds the payload for setSearchResult. Null or empty input gives an empty object with no
     * list. Entries keep their array positions. If one fails to serialise and a later one
     * succeeds, JSONArray pads the gap with null.
     */
    private JSONObject createSearchResultJsonData(IEpubSearchResult[] epubSearchResult) {
        JSONObject rawData = new JSONObject();

        if (epubSearchResult != null && epubSearchResult.length > 0) {
            JSONArray searchResultList = new JSONArray();

            for (int i=0; i<epubSearchResult.length; i++) {
                try {
                    JSONObject rawResult = new JSONObject();
                    rawResult.put("searchKey", epubSearchResult[i].getSearchKeyword());
                    rawResult.put("prevText", epubSearchResult[i].getTextBefore());
                    rawResult.put("nextText", epubSearchResult[i].getTextAfter());
                    rawResult.put("startCfi", epubSearchResult[i].getStartCfiString());
                    rawResult.put("endCfi", epubSearchResult[i].getEndCfiString());
                    rawResult.put("spineIndex", epubSearchResult[i].getSpineIndex());
                    rawResult.put("nodeIndex", epubSearchResult[i].getNodeIndex());
                    rawResult.put("startNodeIndex", epubSearchResult[i].getStartNodeIndex());
                    rawResult.put("endNodeIndex", epubSearchResult[i].getEndNodeIndex());
                    rawResult.put("startOffset", epubSearchResult[i].getStartOffset());
                    rawResult.put("endOffset", epubSearchResult[i].getEndOffset());

                    searchResultList.put(i, rawResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                rawData.put("searchResultList", searchResultList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return rawData;
    }

    public class CmdCancelSearch implements ICommandManager.ICommandImmediately {
        private CmdCancelSearch() {
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(GriffinScript.cancelSearch());
        }
    }

    public class CmdDeleteCurrentHighlight implements ICommandManager.ICommandImmediately {
        private CmdDeleteCurrentHighlight() {
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(GriffinScript.deleteCurrentHighlight());
        }
    }

    public class CmdAddHighlight implements ICommandManager.ICommandImmediately {
        private CmdAddHighlight() {
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(GriffinScript.addHighlight());
        }
    }

    public class CmdClearSelection implements ICommandManager.ICommandImmediately {
        private CmdClearSelection() {
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(GriffinScript.clearTextSelection());
        }
    }

    /**
     * Deletes through the page with its second argument true. The page returns the bookmarks it
     * removed, and each is deleted from the store and the page cache. The callback gets false only
     * when a package is open and the reply parses.
     */
    public class CmdDelBookmark implements ICommandManager.ICommandImmediately {
        private final String mScript;
        private final IEpubView2.ISetBookmarkCallback mCallback;

        private CmdDelBookmark(IEpubBookmark bookmark, IEpubView2.ISetBookmarkCallback callback) {
            mScript = GriffinScript.delBookmarkByBookmark(MarkupFactory.serializeBookmark(bookmark), true);
            mCallback = callback;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(mScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String jsonString) {
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {jsonString});
                    if (getEpubPackage() != null ) {
                        try {
                            JSONObject rawData = new JSONObject(decodeJsString(jsonString));
                            JSONArray bookmarkArray = rawData.optJSONArray("bookmarkList");
                            if (bookmarkArray != null) {
                                for (int i = 0; i < bookmarkArray.length(); i++) {
                                    IEpubBookmark bookmark = MarkupFactory.deserializeBookmark(bookmarkArray.optJSONObject(i));
                                    getEpubPackage().getMarkupStore().delMarkup(bookmark);
                                    mPageDataProvider.delBookmark(bookmark);
                                }
                            }
                            if (mCallback != null) {
                                mCallback.onCompleted(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The page returns the bookmark it stored, which is added to the store and cache while a
     * package is open. The callback gets true whenever the reply parses, even if the package has
     * closed.
     */
    public class CmdSetBookmark implements ICommandManager.ICommandImmediately {
        private final String mScript;
        private final IEpubView2.ISetBookmarkCallback mCallback;

        private CmdSetBookmark(IEpubBookmark bookmark, IEpubView2.ISetBookmarkCallback callback) {
            mScript = GriffinScript.addBookmarkByBookmark(MarkupFactory.serializeBookmark(bookmark));
            mCallback = callback;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            callJs(mScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String jsonString) {
                    LogHolder.instance.getClass();
                    Logger2.log(new Object[] {jsonString});
                    try {
                        JSONObject rawData = new JSONObject(decodeJsString(jsonString));
                        IEpubBookmark bookmark = MarkupFactory.deserializeBookmark(rawData);
                        if (getEpubPackage() != null) {
                            getEpubPackage().getMarkupStore().addMarkup(bookmark);
                            mPageDataProvider.addBookmark(bookmark);
                        }
                        if (mCallback != null) {
                            mCallback.onCompleted(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Jumps to a page number. Zoom is reset before the jump script so the new page renders at
     * scale 1.
     */
    public class CmdJumpToPage extends CmdJump {
        private int mPageNumber;

        public CmdJumpToPage(int pageNumber, IEpubView2.IPageChangedCallback callback) {
            super(callback);
            mPageNumber = pageNumber;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            super.execute(commandManager);
            if (isZoomState()) {
                resetZoom();
            }
            callJs(GriffinScript.jumpToPage(mPageNumber));
        }
    }

    /**
     * Jumps to a CFI position, resetting zoom first as the other jumps do.
     */
    public class CmdJumpToCfi extends CmdJump {
        private String mCfi;

        public CmdJumpToCfi(String cfi, IEpubView2.IPageChangedCallback callback) {
            super(callback);
            mCfi = cfi;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            super.execute(commandManager);
            if (isZoomState()) {
                resetZoom();
            }
            callJs(GriffinScript.jumpToCfi(mCfi));
        }
    }

    /**
     * Jumps to a URL inside the book, resetting zoom first.
     */
    public class CmdJumpToUrl extends CmdJump {
        private String mUrlString;

        public CmdJumpToUrl(String url, IEpubView2.IPageChangedCallback callback) {
            super(callback);
            mUrlString = url;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            super.execute(commandManager);
            if (isZoomState()) {
                resetZoom();
            }
            callJs(GriffinScript.jumpToUrl(mUrlString));
        }
    }

    /**
     * Base of the jump commands. The current page is saved and cleared, so move logic cannot step
     * from a page that is being replaced. The cache is reset and a jump-mode capture sequence is
     * started. A jump that returns an error restores the saved page.
     */
    public abstract class CmdJump extends CmdMoveBase implements ICommandManager.IJumpCommand {
        private IEpubPageInfo mLastPageInfo;

        public CmdJump(IEpubView2.IPageChangedCallback callback) {
            super(callback);
        }

        @Override
        public void execute(ICommandManager commandManager) {
            mCaptureScreenSync.setJumpFlag();
            mLastPageInfo = mCurrentPageInfo;
            mCurrentPageInfo = null;
            resetPageDataProvider();
            super.execute(commandManager);
        }

        @Override
        public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo) {
            super.onCompleted(commandManager, pageInfo);
            // Runs after the base handling, so the error callback has already seen the error info
            // before the old page is restored.
            if (pageInfo.getErrorCode() != 0) {
                mCurrentPageInfo = mLastPageInfo;
            }
        }
    }

    /**
     * Base for single-step moves and jumps: it registers as mCurrentCommand and starts a capture
     * sequence with target -1. The capture callback stores the page image, calls back and
     * completes the command. An error result only calls back; the page-changed listener completes
     * the command manager for those codes.
     */
    public abstract class CmdMoveBase implements ICommandManager.IMoveCommand {
        private IEpubView2.IPageChangedCallback mCallback;
        IScreenCaptureCallback mCaptureCallback;

        public CmdMoveBase(IEpubView2.IPageChangedCallback callback) {
            mCallback = callback;
            mCaptureCallback = new IScreenCaptureCallback() {
                @Override
                public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo, boolean bTimeoutOccurred) {
                    LogHolder.instance.getClass();
                    Logger2.log();
                    captureScreenImpl(pageInfo);
                    if (mCallback != null) {
                        mCallback.onCompleted(pageInfo, bTimeoutOccurred);
                    }
                    commandManager.onCompleted(pageInfo);
                }
            };
        }

        @Override
        public void execute(ICommandManager commandManager) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {this.getClass().getSimpleName()});
            mCurrentCommand = CmdMoveBase.this;
            mCaptureScreenSync.startSequence(mCaptureCallback, -1);
        }

        @Override
        public void onCompleted(ICommandManager commandManager, IEpubPageInfo pageInfo) {
            LogHolder.instance.getClass();
            Logger2.log(new Object[] {this.getClass().getSimpleName(), pageInfo.getStartIndex()});
            mCurrentCommand = null;
            switch (pageInfo.getErrorCode()) {
                case 0:
                    mCaptureScreenSync.notifyReceivePageChanged(commandManager, pageInfo);
                    break;
                default:
                    if (mCallback != null) {
                        mCallback.onCompleted(pageInfo, false);
                    }
            }
        }
    }

    /**
     * One page turn forward or backward. The turn script is sent after the base has registered the
     * command and started the sequence, so the reply cannot arrive before it is expected.
     */
    public class CmdNext extends CmdMoveBase {
        private boolean bForward;

        public CmdNext(boolean bForward, IEpubView2.IPageChangedCallback callback) {
            super(callback);
            this.bForward = bForward;
        }

        @Override
        public void execute(ICommandManager commandManager) {
            super.execute(commandManager);
            LogHolder.instance.getClass();
            Logger2.log();
            if (bForward) {
                callJs(GriffinScript.pageNext());
            } else {
                callJs(GriffinScript.pagePrev());
            }
            Logger2.log();
        }
    }

    @Override
    public void setHighlight() {
        mCommandManager.post(new EpubView.CmdAddHighlight());
    }

    @Override
    public void unsetHighlight() {
        mCommandManager.post(new EpubView.CmdDeleteCurrentHighlight());
    }

    /**
     * Exact comparison with 1.0, matching the check in UIClient.
     */
    @Override
    public boolean isZoomState() {
        return mCurrentPageScaleFactor != 1.0f;
    }

    /**
     * The callback is cleared before the cancel is queued, so late messages from the cancelled
     * search reach no one and search() accepts a new request at once.
     */
    @Override
    public void cancelSearch() {
        this.mSearchCallback = null;
        mCommandManager.post(new CmdCancelSearch());
    }

    @Override
    public void getSelectedText(final IEpubView2.ISelectedTextLambda callback) {
        String script = GriffinScript.getSelectionText();
        callJs(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                callback.onResult(s);
            }
        });
    }

    /**
     * Returns the keyword from the page's reply. The reply is a JSON string literal wrapping JSON.
     * A reply that is not a string, or has no keyword, yields an empty string.
     */
    @Override
    public void getSearchKeyword(final IEpubView2.ISelectedTextLambda callback) {
        String script = GriffinScript.getSearchKeyword();
        callJs(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String json = "";
                try {
                    Object obj = new JSONTokener(value).nextValue();
                    if (obj instanceof String) {
                        JSONObject dict = new JSONObject((String) obj);
                        json = dict.getString("keyword");
                    }
                 } catch (JSONException e) {
                    // no operation
                }

                callback.onResult(json);
            }
        });
    }

    @Override
    public boolean isSelectorActivated() {
        return mXvInternal.isSelectorActivated();
    }

    /**
     * Sends previously obtained results back to the page so it can show them (see
     * createSearchResultJsonData).
     */
    @Override
    public void setSearchResult(IEpubSearchResult[] epubSearchResult) {
        JSONObject rawData = createSearchResultJsonData(epubSearchResult);
        callJs(GriffinScript.setSearchResult(rawData));
    }

    @Override
    public void clearSelection() {
        mCommandManager.post(new CmdClearSelection());
    }

    @Override
    public void onSelectionEvent(final int eventType, final float posX, final float posY) {
        if (getEpubView2Callback() != null) {
            getEpubView2Callback().onSelectionEvent(eventType, posX, posY);
        }
    }

    @Override
    public void onSelectionChanged(final String text) {
        if (getEpubView2Callback() != null) {
            getEpubView2Callback().onSelectionChanged(text);
        }
    }

    /**
     * Sets scale 1 and asks the page to update its viewport. Jump commands call this before
     * jumping.
     */
    @Override
    public void resetZoom() {
        setPageScaleFactor(1.0f);
        callJs(GriffinScript.updateViewport());
    }
}
