package com.draratro.drbd.epubreader2;

import a8.BaseState;
import a8.StateMachine;
import a8.TaskGroup;
import a8.TaskJoinListener;
import a8.TaskSequencer;
import a8.Token;
import a8.TokenException;
import a8.TokenSignal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Magnifier;
import android.widget.RelativeLayout;

import com.draratro.drbd.epubreader2.griffin.GriffinPageChanged;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.AudioSpec;
import com.draratro.drbd.epubreader2.media2.IAudioSpec;
import com.draratro.drbd.epubreader2.media2.ISoundProxy;
import com.draratro.drbd.epubreader2.media2.SoundProxy;
import com.draratro.drbd.epubreader2.opf.AudioElement;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;
import com.draratro.drbd.epubreader2.taparea.IEpubTapAreaAudio;

import java.io.Serializable;
import java.util.EmptyStackException;
import java.util.List;

import logging.LogHolder;
import logging.Logger2;

import org.json.JSONObject;

public class ViewController extends RelativeLayout implements
	IViewController,
	IEpubView2.ICallback,
	ISettingsFeature
{
	private static final boolean bPrefetchPageData = true;
	private static final boolean bUseSmoothTransition = false;

	/**
	 * Prefetch directions chosen in DormantState.enter: forward or backward fetches two pages
	 * ahead on that side, while unsettled skips prefetching and goes straight to postProcess.
	 */
	static final int kFetchDirectionForward = 1;
	static final int kFetchDirectionBackward = 2;
	static final int kFetchDirectionUnsettled = 0;

	/**
	 * Results of evaluateTapPosition; the tap handlers in every state switch on these to call
	 * prevPage, nextPage or fall through to the overlay or EPUB view.
	 */
	private static final int kSTAY = 0;
	private static final int kPREV = 1;
	private static final int kNEXT = 2;

	private int mCurrentPageIndex;	// カレントのページ番　他状態遷移あるので、共通変数とする
	private IEpubPageInfo mCurrentPageInfo;	// カレントページ情報
	private IEpubPackage mEpubPackage;

	/**
	 * Saved player status handed in by setLastMediaPlayerStatus; setupMediaPlayers reads it once
	 * to resume audio and then sets it back to null, so it never applies to a later page.
	 */
	private JSONObject lastMediaPlayerStatus;

	private IReaderApplication mReaderApplication;	// アプリケーション
	private IViewController.ICallback mVcCallback;	// コールバック
	private IEpubView2 mEpubView;
	private IEpubOverlayUxView mEpubOverlayUxView;	// エピュブにレイアウトされたオーバーレイ
	private ISoundProxy mSoundProxy;				// サウンドプロキシー　autostart用に必要
	private IMessageView mMessageView;
	private IDebugMonitor mDebugMonitor;

	/**
	 * Two tokens from the same task group: the complete-request token is signalled in
	 * beginSettings and again when the latest applySettings finishes, and the user-request token
	 * is signalled in finishSettings; the group's join listener then moves to
	 * SettingFinalizeState.
	 */
	private Token mTokenUserRequest;				// フォーキングキー
	private Token mTokenCompleteRequest;			// フォーキングキー
	private TaskGroup mForkAndJoin;					// フォークアンドジョイン

	/**
	 * Counts applySettings calls since beginSettings reset it to 0; it tags each settings request
	 * so that only the callback of the newest request signals completion, and it becomes the
	 * request count seen by SettingFinalizeState.
	 */
	private int mRequestId;	// フォーキング時のリクエストID
	private boolean bEnableMagnifire = true;
	private IPageRenderer mPageRenderer;

	/**
	 * Posted with a delay by showProcessingMessage(true) and removed by
	 * showProcessingMessage(false), so the message only appears if processing lasts longer than
	 * the application's delay.
	 */
	private Runnable mShowProcessingMessage = new Runnable()
	{
		@Override
		public void run()
		{
			if (null != mMessageView)
			{
				mMessageView.setMessageId(R.string.processing);
			}
		}
	};

	private Paint mPaint = new Paint();

	private boolean bJumpEffect = false;
	/**
	 * Selector state captured at ACTION_DOWN in the touch handlers, so tap handling later in the
	 * same gesture sees the state as it was when the finger went down; overlayAreaTapped does
	 * nothing while it is true.
	 */
	private boolean bSelectorActivated = false;

	/**
	 * Set while the EPUB view reports a drag selection (event type 2) and cleared on type 3 or
	 * when the magnifier closes; showMagnifier only acts while it is true.
	 */
	private boolean mInSelectionDragEvent = false;

	/**
	 * Raised by RawState after it has itself reported the no-more-page result and told the EPUB
	 * view the command completed, so the next onNoMorePage callback is swallowed instead of
	 * reporting the same edge a second time.
	 */
	boolean bIgnoreNoMorePageNotify = false;

	/**
	 * Set by stopAllSounds; onStop then stops and closes the sound proxy even if the application
	 * allows background playback.
	 */
	private boolean bStopBackgroundPlaybackService;

	private IMotionEventHandler mMotionEventHandler;

	/**
	 * Index range the EPUB view last reported as preloaded through onUpdatePreloadRange;
	 * checkUpdatePreloadRange tests whether the current page and its neighbours fall inside it.
	 */
	private int mLastPreloadRangeStart;
	private int mLastPreloadRangeEnd;
	private IHistoryManager mHistoryManager;

	/**
	 * One instance of each state is built in the constructor and reused for the life of the view,
	 * so per-state fields such as stored zoom factors, long-press events or search features
	 * persist between visits until the state clears them.
	 */
	private final ViewControllerStateManager mStateManager;
	private final LoadingState mLoadingState;
	private final RawState mRawState;
	private final EntryState mEntryState;
	private final StillState mStillState;
	private final OperationalState mOperationalState;
	private final DormantState mDormantState;
	private final DragState mDragState;
	private final AutoState mAutoState;
	private final ResetLocationState mResetLocationState;
	private final JumpState mJumpState;
	private final SettingState mSettingState;
	private final SettingFinalizeState mSettingFinalizeState;
	private final SearchState mSearchState;
	private final UserInputLockState mUserInputLockState;
	/**
	 * Pending jump queued by setJumpRequest when not in RawState; JumpState takes it and sets it
	 * back to null, and StillState diverts to JumpState whenever it is non-null.
	 */
	private IJumpOperation mLastJumpRequest;

	/**
	 * Index StillState last finished with (stored in its leave); if StillState runs again at that
	 * index it skips reloading and goes straight to DormantState, and setting it to -1 forces a
	 * full reload.
	 */
	private int mLastPageIndex;
	/**
	 * Spine id of the page last seen; when a newly set page has a different non-null spine id,
	 * onSpineChanged runs and this is updated, and clearing it to null makes the next page count
	 * as a spine change.
	 */
	private String mLastSpineIdRef;

	/**
	 * Zoom scale and pinch offset reported by the EPUB view; getTapArea uses them to map tap-area
	 * rectangles into screen space while zoomed.
	 */
	private ScaleCoordinates mScaleCoordinates = new ScaleCoordinates();

	private Magnifier mMagnifier;

	// --------------------------------------------------------------------------------

	public ViewController(Context context)
	{
		this(context, null);
	}

	public ViewController(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewController(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// The application object must implement IReaderApplication; otherwise construction fails,
		// except in the layout editor's edit mode, where mReaderApplication is simply left null.
		if (context.getApplicationContext() instanceof IReaderApplication)
		{
			mReaderApplication = (IReaderApplication)context.getApplicationContext();
		}
		else if (!isInEditMode())
		{
			throw new MissingApplicationException();
		}

		mSoundProxy = SoundProxy.newInstance(context);
		bStopBackgroundPlaybackService = false;

		mHistoryManager = HistoryManager.newInstance();

		mMotionEventHandler = MotionEventHandler.newInstance(context, true);
		mMotionEventHandler.setQuickScaleEnabled(false);

		// Every state is created before the manager leaves InitialState, so later transitions can
		// reference any of them; InitialState ignores page requests until load is called.
		mStateManager = new ViewControllerStateManager();
		mLoadingState = new LoadingState();
		mRawState = new RawState();
		mEntryState = new EntryState();
		mStillState = new StillState();
		mOperationalState = new OperationalState();
		mDormantState = new DormantState();
		mDragState = new DragState();
		mAutoState = new AutoState();
		mResetLocationState = new ResetLocationState();
		mJumpState = new JumpState();
		mSettingState = new SettingState();
		mSettingFinalizeState = new SettingFinalizeState();
		mSearchState = new SearchState();
		mUserInputLockState = new UserInputLockState();
		mStateManager.init(new InitialState());

		mLastJumpRequest = null;
	}

	// --------------------------------------------------------------------------------

	// IViewController
	public void setCallback(IViewController.ICallback cb)
	{
		mVcCallback = cb;
	}

	// IViewController
	public void setAnimationType(int type)
	{
	}

	// IViewController
	public void setOverlayUxView(IEpubOverlayUxView overlayUxView)
	{
		mEpubOverlayUxView = overlayUxView;
	}

	public void setMessageView(IMessageView messageView)
	{
		mMessageView = messageView;
	}

	public void setDebugMonitor(IDebugMonitor debugMonitor)
	{
		mDebugMonitor = debugMonitor;

		if (null != mEpubView)
		{
			mEpubView.setDebugMonitor(debugMonitor);
		}
	}

	/**
	 * Pushes the current page index to the EPUB view's debug output and repaints the overlay; does
	 * nothing until the EPUB view child has been found.
	 */
	public void updateDebugMonitor()
	{
		if (null != mEpubView)
		{
			int currentIndex = mCurrentPageIndex;
			mEpubView.updateDebugMonitor(currentIndex);

			if (null != mEpubOverlayUxView)
			{
				mEpubOverlayUxView.invalidate();
			}
		}
	}

	// IViewController
	public void historyBack()
	{
		// Pops the last saved position and jumps to it without recording a new history entry, so
		// going back does not grow the stack; an empty stack throws EmptyStackException, which is
		// caught and ignored.
		String url;

		try
		{
			url = mHistoryManager.pop();
			if (null != url)
			{
				jumpToCfi(url, false);
			}
		}
		catch (EmptyStackException e)
		{
		}
	}

	// IViewController
	public boolean hasHistory()
	{
		return !mHistoryManager.isEmpty();
	}

	@Override
	public void loadHistoryManager(Serializable serializable)
	{
		if (serializable instanceof IHistoryManager)
		{
			mHistoryManager = (IHistoryManager)serializable;
		}
	}

	@Override
	public Serializable saveHistoryManager()
	{
		return mHistoryManager;
	}

	/**
	 * Stores the package, points the sound proxy at it, initializes the renderer with the EPUB
	 * view and the package's page direction, and starts LoadingState with the given spine id ref,
	 * which LoadingState passes on to the EPUB view's load call.
	 */
	@Override
	public void load(IEpubPackage epubPackage, String spineIdRef)
	{
		mEpubPackage = epubPackage;
		if (null != mSoundProxy)
		{
			mSoundProxy.changeEpubPackage(mEpubPackage, null);
		}

	    if (null != mPageRenderer)
	    {
	    	mPageRenderer.initialize(
	    		mEpubView,
	    		mEpubPackage.getDirection()
	    		);
	    }

	    mLoadingState.setParameter(spineIdRef);
	    mStateManager.setState(mLoadingState);
	}

	@Override
	public IEpubPackage getEpubPackage()
	{
		return mEpubPackage;
	}

	/**
	 * Sends the package's current settings to the EPUB view under a new request id; mForkAndJoin
	 * is created in beginSettings, so that must have been called first. Outside SettingState it
	 * only logs.
	 */
	public void applySettings()
	{
		Logger2.d(mEpubPackage.getSetting().toString());

	    // The group is reset and the id bumped before the request goes out, so any earlier request
	    // still in flight now carries a stale id and cannot complete the join.
	    mForkAndJoin.reset();
	    mRequestId++; // リクエストのIDを設定

	    if (mStateManager.getCurrentState() instanceof SettingState)
	    {
			showBrowserView();

			if (null != mEpubView)
			{
				mEpubView.applySetting(
					mEpubPackage.getSetting(),
					new IEpubView2.ISettingCallback()
					{
						public void onCompleted(int requestId)
						{
							Logger2.d(requestId, mRequestId);

							// Only the newest request signals; for example after two calls
							// mRequestId is 2, so a late callback for request 1 is ignored and
							// only request 2's callback releases the join.
							if (requestId == mRequestId)
							{
								((TokenSignal)mTokenCompleteRequest).signal();
							}
						}
					},
					mRequestId
					);
			}
	    }
	    else
	    {
	    	Logger2.d();
	    }
	}

	/**
	 * Returns false without changing state when the EPUB view or its current page info is missing;
	 * otherwise it sets up the settings join, resets the request count, and enters SettingState
	 * with the UX callback.
	 */
	@Override
	public boolean beginSettings(final ISettingsUX ux)
	{
		if (null == mEpubView || null == mEpubView.getCurrentPageInfo())
		{
			Logger2.d();
			return false;
		}

		// The task group and its two tokens are created only on the first call and reused
		// afterwards; the join listener posts to the UI thread and moves to SettingFinalizeState
		// only while the EPUB view still exists.
		if (null == mForkAndJoin)
		{
			mForkAndJoin = new TaskSequencer();
			try
			{
				mTokenCompleteRequest = mForkAndJoin.getToken();
				mTokenUserRequest = mForkAndJoin.getToken();

				mForkAndJoin.setNotificationListener(new TaskJoinListener()
				{
					public void onAllTaskJoined()
					{
						/**
						 * UIスレッドで呼ぶので、スケジューリングのタイミングをずらして実行。
						 */
						ViewController.this.post(new Runnable()
						{
							public void run()
							{
								if (null != mEpubView)
								{
									/**
									 * 設定が完了して、SettingFinalizeStateに遷移。
									 */
									mStateManager.setState(mSettingFinalizeState);
								}
							}
						});
					}
				});
			}
			catch (TokenException e)
			{
				Logger2.d();
			}
		}

		// Resetting and then signalling the complete-request token at once means a settings
		// session with no applySettings calls still only waits for the user's finishSettings
		// signal.
		mForkAndJoin.reset();
		((TokenSignal)mTokenCompleteRequest).signal();

	    mRequestId = 0;

		// In the non-GL path the EPUB view owns the current page, so its start index is copied
		// into mCurrentPageIndex and the renderer before SettingState reads it, and the UX is told
		// it is ready on the next loop.
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			if (null != mEpubView)
			{
				if (null != mEpubView.getCurrentPageInfo())
				{
					mCurrentPageIndex = mEpubView.getCurrentPageInfo().getStartIndex();

					if (null != mPageRenderer)
					{
						mPageRenderer.setCurrentPageIndex(mCurrentPageIndex, true, getAnimationType());
					}
				}

				post(new Runnable()
				{
					public void run()
					{
						ux.onReady(ViewController.this);
					}
				});
			}
		}

		mSettingState.setCallback(ux);
		mStateManager.setState(mSettingState);

		return true;
	}

	/**
	 * Hands the number of applySettings calls and the UX to SettingFinalizeState before signalling
	 * the user token, because that state reads both when the join moves into it.
	 */
	public void finishSettings(final ISettingsUX ux)
	{
		mSettingFinalizeState.setRequestCounts(mRequestId);
		mSettingFinalizeState.setCallback(ux);
		((TokenSignal)mTokenUserRequest).signal();
	}

	/**
	 * Sets the shared index and enters EntryState, which clears the last-index and spine markers
	 * and moves on to StillState to load and prefetch around this index; this is the common reload
	 * path for jumps, resumes and settings.
	 */
	public void setCurrentPageIndex(int index)
	{
		Logger2.d(index);
		mCurrentPageIndex = index;

		mStateManager.setState(mEntryState);
	}

	// IViewController
	public void nextPage()
	{
		// The current state decides what a page request means; for example InitialState ignores
		// it, RawState asks the EPUB view to page, and Dormant and Operational states start a
		// renderer turn. The magnifier is closed in every case.
		mStateManager.getCurrentState().forwardPageRequest();
		closeMagnifier();
	}

	// IViewController
	public void prevPage()
	{
		mStateManager.getCurrentState().backwardPageRequest();
		closeMagnifier();
	}

	@Override
	public void reloadContent()
	{
		// Reads the current reading position and jumps back to it without recording history, which
		// reloads the content at the same place.
		IViewController.ICurrentReadingPositionLambda lambda = new ICurrentReadingPositionLambda()
		{
			public void onResult(String cfi, Bitmap bitmap)
			{
				jumpToCfi(cfi, false);
			}
		};
		getCurrentReadingPosition(lambda);
	}

	/**
	 * In RawState the position and image come from the EPUB view's live page; in any other state
	 * they come from mCurrentPageInfo and the cached page data at its start index. The lambda,
	 * when given, is called synchronously with the position and a copy of the image, or a null
	 * image if none exists or copying runs out of memory; the position is also returned.
	 */
	@Override
	public String getCurrentReadingPosition(IViewController.ICurrentReadingPositionLambda lambda)
	{
		String cfi = null;
		Bitmap bitmap = null;

		if (mStateManager.getCurrentState() instanceof RawState)
		{
			if (null != mEpubView)
			{
				cfi = calcCurrentReadingPositionCfi(mEpubView.getCurrentPageInfo());

				if (null != lambda)
				{
					Bitmap source = mEpubView.getBitmap();
					if (null != source)
					{
						try
						{
							bitmap = Bitmap.createBitmap(source);
						}
						catch (OutOfMemoryError e)
						{
							Logger2.d();
						}
					}
				}
			}
		}
		else
		{
			if (null != mCurrentPageInfo && null != mEpubView)
			{
				cfi = calcCurrentReadingPositionCfi(mCurrentPageInfo);

				if (null != lambda)
				{
					IPageData pageData = mEpubView.getPageData(mCurrentPageInfo.getStartIndex());
					if (null != pageData)
					{
						Bitmap source = pageData.getImageData();
						if (null != source)
						{
							try
							{
								bitmap = Bitmap.createBitmap(source);
							}
							catch (OutOfMemoryError e)
							{
								Logger2.d();
							}
						}
					}
				}
			}
		}

		if (null != lambda)
		{
			lambda.onResult(cfi, bitmap);
		}

		return cfi;
	}

	/**
	 * Uses the lower page's top CFI, falls back to the higher page's when that is empty and the
	 * view type is 1, and returns an empty string for null page info, so callers never get null
	 * from a null page.
	 */
	private String calcCurrentReadingPositionCfi(IEpubPageInfo pageInfo)
	{
		if (null != pageInfo)
		{
			String cfi = pageInfo.getLowerPageTopCfi();
			if (TextUtils.isEmpty(cfi) && pageInfo.getViewType() == 1)
			{
				return pageInfo.getHigherPageTopCfi();
			}
			return cfi;
		}

		return "";
	}

	// IViewController
	public void jumpToPage(final int pageNumber)
	{
		// Does nothing when no page info exists yet or the page number equals the current one. In
		// RawState the EPUB view jumps at once, with a loading dialog around it, and the old
		// position is pushed to history only if the jump succeeded and landed somewhere different;
		// in other states the jump is queued for JumpState.
		final String currentPos = getCurrentReadingPosition(null);

		if (null != mCurrentPageInfo)
		{
			if (mCurrentPageInfo.getCurrentPageNumber() != pageNumber)
			{
				if (mStateManager.getCurrentState() instanceof RawState)
				{
					if (null != mEpubView)
					{
						showLoadingDialog(true, false, null);

						final IEpubView2.IPageChangedCallback callback = new IEpubView2.IPageChangedCallback()
						{
							public void onCompleted(IEpubPageInfo pageInfo, boolean timeOut)
							{
								if (0 == pageInfo.getErrorCode())
								{
									String targetPositionCfi = calcCurrentReadingPositionCfi(pageInfo);

									if (null != targetPositionCfi && !targetPositionCfi.equalsIgnoreCase(currentPos))
									{
										mHistoryManager.push(currentPos);
									}
								}

								showLoadingDialog(false, false, null);
							}
						};
						mEpubView.jumpToPage(pageNumber, callback);
					}
				}
				else
				{
					setJumpRequest(new JumpToPage(pageNumber, currentPos));
				}
			}
		}
	}

	// IViewController
	public void jumpToUrl(String url)
	{
		// Same flow as jumpToPage without the same-page check: an immediate EPUB view jump in
		// RawState, otherwise a queued JumpToUrl that JumpState executes.
		final String currentPos = getCurrentReadingPosition(null);

		if (mStateManager.getCurrentState() instanceof RawState)
		{
			if (null != mEpubView)
			{
				showLoadingDialog(true, false, null);

				final IEpubView2.IPageChangedCallback callback = new IEpubView2.IPageChangedCallback()
				{
					public void onCompleted(IEpubPageInfo pageInfo, boolean timeOut)
					{
						if (0 == pageInfo.getErrorCode())
						{
							String targetPositionCfi = calcCurrentReadingPositionCfi(pageInfo);

							if (null != targetPositionCfi && !targetPositionCfi.equalsIgnoreCase(currentPos))
							{
								mHistoryManager.push(currentPos);
							}
						}

						showLoadingDialog(false, false, null);
					}
				};
				mEpubView.jumpToUrl(url, callback);
			}
		}
		else
		{
			setJumpRequest(new JumpToUrl(url, currentPos));
		}
	}

	// IViewController
	public void jumpToCfi(String cfiString)
	{
		jumpToCfi(cfiString, true);
	}

	/**
	 * When bHistoryRecord is false no history is pushed in either path; in the queued path this is
	 * done by passing a null from-position, which JumpState treats as nothing to record.
	 */
	private void jumpToCfi(String cfiString, final boolean bHistoryRecord)
	{
		final String currentPos = getCurrentReadingPosition(null);
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			if (null != mEpubView)
			{
				showLoadingDialog(true, false, null);

				final IEpubView2.IPageChangedCallback callback = new IEpubView2.IPageChangedCallback()
				{
					public void onCompleted(IEpubPageInfo pageInfo, boolean timeOut)
					{
						if (bHistoryRecord)
						{
							if (0 == pageInfo.getErrorCode())
							{
								String targetPositionCfi = calcCurrentReadingPositionCfi(pageInfo);

								if (null != targetPositionCfi && !targetPositionCfi.equalsIgnoreCase(currentPos))
								{
									mHistoryManager.push(currentPos);
								}
							}
						}

						showLoadingDialog(false, false, null);
					}
				};
				mEpubView.jumpToCfi(cfiString, callback);
			}

			return;
		}

		setJumpRequest(new JumpToCfi(cfiString, bHistoryRecord ? currentPos : null));
	}

	public void forceUpdateTexture()
	{
		if (null != mPageRenderer)
		{
			mPageRenderer.forceUpdateTexture();
		}
	}

	/**
	 * Drops from OperationalState to DormantState first so input stops reaching the EPUB view
	 * while the markup store reloads; only runs when a renderer exists.
	 */
	@Override
	public void forceReloadMarkupStore()
	{
		if (mStateManager.getCurrentState() instanceof OperationalState)
		{
			mStateManager.setState(mDormantState);
		}

		if (null != mPageRenderer)
		{
			if (null != mEpubView)
			{
				mEpubView.forceReloadMarkupStore(new IEpubView2.IForceReloadMarkupStoreLambda()
				{
					public void onResult(boolean success)
					{
						if (success)
						{
							if (null != mCurrentPageInfo)
							{
								ViewController.this.post(new Runnable()
								{
									public void run()
									{
										if (null != mDebugMonitor)
										{
											mDebugMonitor.reset();
										}

										// On success the page is rebuilt through the full
										// EntryState path and forced on to OperationalState, and
										// the texture is refreshed so new markup shows; on failure
										// only the loading dialog is hidden.
										mDormantState.setForceGotoOperationalState();
										setCurrentPageIndex(mCurrentPageIndex);
										forceUpdateTexture();
									}
								});
							}
							return;
						}

						showLoadingDialog(false, false, null);
					}
				});
			}
		}
	}

	@Override
	public void clearSelection()
	{
		// Only RawState and OperationalState let the EPUB view handle selection and highlight
		// commands, since in the other states the renderer's image is on screen instead of the
		// live view.
		if (mStateManager.getCurrentState() instanceof RawState
			|| mStateManager.getCurrentState() instanceof OperationalState)
		{
			if (null != mEpubView)
			{
				mEpubView.clearSelection();
			}
		}
	}

	@Override
	public void setHighlight()
	{
		if (mStateManager.getCurrentState() instanceof RawState
			|| mStateManager.getCurrentState() instanceof OperationalState)
		{
			if (null != mEpubView)
			{
				mEpubView.setHighlight();
			}
		}
	}

	@Override
	public void unsetHighlight()
	{
		if (mStateManager.getCurrentState() instanceof RawState
			|| mStateManager.getCurrentState() instanceof OperationalState)
		{
			if (null != mEpubView)
			{
				mEpubView.unsetHighlight();
			}
		}
	}

	/**
	 * Like forceReloadMarkupStore, leaves OperationalState for DormantState before deleting, then
	 * refreshes the renderer texture once the EPUB view reports the deletion.
	 */
	@Override
	public void deleteMarkup(IEpubMarkup markup)
	{
		if (mStateManager.getCurrentState() instanceof OperationalState)
		{
			mStateManager.setState(mDormantState);
		}

		if (null != mEpubView)
		{
			mEpubView.deleteMarkup(markup, new IEpubView2.IDeleteMarkupLambda()
			{
				public void onResult(List<IEpubBookmark> bookmarks, IEpubHighlight highlight)
				{
					if (null != mPageRenderer)
					{
						mPageRenderer.forceUpdateTexture();
					}
				}
			});
		}
	}

	@Override
	public void getSearchKeyword(final IViewController.ISelectedTextLambda lambda)
	{
		if (null != mEpubView)
		{
			mEpubView.getSearchKeyword(new IEpubView2.ISelectedTextLambda()
			{
				public void onResult(String text)
				{
					lambda.onResult(text);
				}
			});
		}
	}

	@Override
	public void getSelectedText(final IViewController.ISelectedTextLambda lambda)
	{
		if (null != mEpubView)
		{
			mEpubView.getSelectedText(new IEpubView2.ISelectedTextLambda()
			{
				public void onResult(String text)
				{
					lambda.onResult(text);
				}
			});
		}
	}

	@Override
	public void setSearchResult(IEpubSearchResult[] results)
	{
		if (null != mEpubView)
		{
			mEpubView.setSearchResult(results);
		}
	}

	/**
	 * RawState initializes the search at once; OperationalState hands it to SearchState;
	 * DormantState routes it through ResetLocationState, whose callback passes it to
	 * OperationalState, whose enter forwards it to SearchState.
	 */
	@Override
	public void initializeSearchOperation(ISearchFeature.ICallback callback)
	{
		ISearchFeature feature = SearchFeature.newInstance(callback, mEpubView);
		IViewControllerState currentState = mStateManager.getCurrentState();

		if (currentState instanceof RawState)
		{
			feature.callOnInitialized();
		}

		if (currentState instanceof OperationalState)
		{
			mSearchState.setSearchFeature(feature);
			mStateManager.setState(mSearchState);
		}

		if (currentState instanceof DormantState)
		{
			mResetLocationState.setSearchFeature(feature);
			mStateManager.setState(mResetLocationState);
		}
	}

	/**
	 * Notifies the feature that it was terminated, and leaves SearchState for EntryState so the
	 * page is rebuilt through the normal reload path.
	 */
	@Override
	public void terminateSearchOperation(ISearchFeature feature)
	{
		IViewControllerState currentState = mStateManager.getCurrentState();

		feature.callOnTerminated();

		if (currentState instanceof SearchState)
		{
			mStateManager.setState(mEntryState);
		}
	}

	@Override
	public void setJumpEffect(boolean jumpEffect)
	{
		bJumpEffect = jumpEffect;
	}

	/**
	 * The status is applied immediately against the current page's audio areas and then cleared by
	 * setupMediaPlayers.
	 */
	@Override
	public void setLastMediaPlayerStatus(JSONObject status)
	{
		lastMediaPlayerStatus = status;
		setupMediaPlayers();
	}

	@Override
	public void stopAllSounds()
	{
		bStopBackgroundPlaybackService = true;
	}

	/**
	 * Works on the application's player registered for href and does nothing if none exists. With
	 * bToggle a playing player is paused; otherwise, and in the non-toggle case, it seeks when
	 * position is 0 or more and starts. A negative position keeps the player's current position.
	 */
	@Override
	public void playSound(String href, boolean bToggle, int position)
	{
		IRdkMediaPlayerManager mediaPlayerManager = mReaderApplication.getMediaPlayerManager();
		if (null != mediaPlayerManager)
		{
			IRdkMediaPlayer mediaPlayer = mediaPlayerManager.get(href);
			if (null != mediaPlayer)
			{
				if (bToggle)
				{
					if (mediaPlayer.isPlaying())
					{
						mediaPlayer.pause();
						return;
					}

					if (position >= 0)
					{
						mediaPlayer.seekTo(position);
					}
					mediaPlayer.start();
					return;
				}

				if (position >= 0)
				{
					mediaPlayer.seekTo(position);
				}
				mediaPlayer.start();
			}
		}
	}

	/**
	 * An audio spec with an empty href pauses the sound proxy instead of starting playback; a null
	 * spec, proxy or package does nothing.
	 */
	@Override
	public void playSound(IAudioSpec spec)
	{
		if (null != mSoundProxy && null != spec && null != mEpubPackage)
		{
			if (TextUtils.isEmpty(spec.getHref()))
			{
				mSoundProxy.pause();
				return;
			}

			mSoundProxy.play(spec);
		}
	}

	/**
	 * RawState sets the bookmark directly without a callback; DormantState and OperationalState
	 * update the cached page info's bookmark flag for side 0 (lower) or 1 (higher) and refresh the
	 * texture; every other state only logs and ignores the request.
	 */
	@Override
	public void setBookmark(IEpubBookmark bookmark, boolean bAdd, final int side)
	{
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			if (null != mEpubView)
			{
				mEpubView.setBookmark(bookmark, bAdd, null);
			}
			return;
		}

		if (!(mStateManager.getCurrentState() instanceof DormantState)
			&& !(mStateManager.getCurrentState() instanceof OperationalState))
		{
			Logger2.d(mStateManager.getCurrentState().toString());
			return;
		}

		if (null != mEpubView)
		{
			mEpubView.setBookmark(bookmark, bAdd, new IEpubView2.ISetBookmarkCallback()
			{
				public void onCompleted(boolean success)
				{
					switch (side)
					{
					case 0:
						GriffinPageChanged.setLowerPageHasBookmark(mCurrentPageInfo, success);
						break;

					case 1:
						GriffinPageChanged.setHigherPageHasBookmark(mCurrentPageInfo, success);
						break;
					}

					if (null != mPageRenderer)
					{
						mPageRenderer.forceUpdateTexture();
					}
				}
			});
		}
	}

	/**
	 * Maps the package's page-transition setting to the renderer's animation type: 0 and 5 give 1,
	 * 1 and 3 give 2, 2 gives 3, 4 gives 4, and any other value gives 0.
	 */
	public int getAnimationType()
	{
		switch (mEpubPackage.getSetting().getPageTransition())
		{
		case 0:
			return 1;

		case 1:
		case 3:
			return 2;

		case 2:
			return 3;

		case 4:
			return 4;

		case 5:
			return 1;
		}

		return 0;
	}

	/**
	 * Pauses the GL surface when the renderer is one, and closes the magnifier and clears any
	 * selection before pausing the EPUB view.
	 */
	@Override
	public void onPause()
	{
		IPageRenderer renderer = mPageRenderer;
		if (null != renderer)
		{
			if (renderer instanceof GLSurfaceView)
			{
				((GLSurfaceView)renderer).onPause();
			}
		}

		if (null != mEpubView)
		{
			closeMagnifier();
			mEpubView.clearSelection();
			mEpubView.onPause();
		}
	}

	public void onDestroyView()
	{
		if(null != mEpubView)
		{
			mEpubView.onDestroy();
			mEpubView = null;
		}
	}

	/**
	 * In RawState the live view is brought back to the front. In StillState the page data provider
	 * is reset, mLastPageIndex is set to -1 so StillState cannot skip reloading, and the reload is
	 * forced through to OperationalState. Audio is then set up again before the GL surface
	 * resumes.
	 */
	public void onResume()
	{
		if (null != mEpubView)
		{
			mEpubView.onResume();
		}

		Logger2.d(mStateManager.getCurrentState().toString());

	    if (mStateManager.getCurrentState() instanceof RawState)
	    {
	    	showBrowserView();
	    }

	    if (mStateManager.getCurrentState() instanceof StillState)
	    {
	    	Logger2.d(mCurrentPageIndex);
			mEpubView.resetPageDataProvider();

			mLastPageIndex = -1;

			mDormantState.setForceGotoOperationalState();

			setCurrentPageIndex(mCurrentPageIndex);
	    }

		setupMediaPlayers();

		IPageRenderer renderer = mPageRenderer;
		if (null != renderer)
		{
			if (renderer instanceof GLSurfaceView)
			{
				((GLSurfaceView)renderer).onResume();
			}
		}
	}

	/**
	 * Keeps the sound proxy's playback going only when the application allows background playback
	 * and stopAllSounds has not been called; otherwise playback is stopped before closing.
	 */
	public void onStop()
	{
		if (null != mEpubView)
		{
			mEpubView.onStop();
		}

		if (null != mSoundProxy)
		{
			if (!bStopBackgroundPlaybackService && mReaderApplication.enableBackgroundPlayback())
			{
				Logger2.d();

				mSoundProxy.close(true);
			}
			else
			{
				Logger2.d();

				mSoundProxy.stop();
				mSoundProxy.close(false);
			}
		}
	}

	/**
	 * Only RawState reports edges from the EPUB view: direction 0 reports result 3 and direction 1
	 * reports result 2, matching what RawState's own page requests report at the first and last
	 * page.
	 */
	@Override
	public void onNoMorePage(int direction)
	{
		if (bIgnoreNoMorePageNotify)
		{
			bIgnoreNoMorePageNotify = false;
			return;
		}

		if (mStateManager.getCurrentState() instanceof RawState)
		{
			switch (direction)
			{
			case 0:
				if (null != mVcCallback)
				{
					mVcCallback.onPageTurnCompleted(3);
				}
				break;

			case 1:
				if (null != mVcCallback)
				{
					mVcCallback.onPageTurnCompleted(2);
				}
				break;
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		Logger2.d();

		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Logger2.d();

		return super.onSaveInstanceState();
	}

	/**
	 * Children are only available once inflation finishes, so the EPUB view and renderer are
	 * looked up here.
	 */
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		initialize();
	}

	/**
	 * With application extension flag 1024 set, the system tap area's fractional bounds are scaled
	 * to the view size; for example a height of 2000 and a top of 0.2 draws the red line at y 400.
	 */
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// draw the borders of the system tap area
		if (checkAppFlags(1024))
		{
			RectF tapArea = mReaderApplication.getSystemTapArea();
			float width = getWidth();
			float height = getHeight();

			mPaint.setStrokeWidth(2.0f);
			mPaint.setColor(Color.RED);
			canvas.drawLine(0.0f, height * tapArea.top, width, height * tapArea.top, mPaint);
			canvas.drawLine(0.0f, height * tapArea.bottom, width, height * tapArea.bottom, mPaint);

			mPaint.setColor(Color.BLUE);
			canvas.drawLine(width * tapArea.left, 0.0f, width * tapArea.left, height, mPaint);
			canvas.drawLine(width * tapArea.right, 0.0f, width * tapArea.right, height, mPaint);
		}
	}

	/**
	 * Touches are not passed to super, so children only receive the events the current state
	 * forwards to them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return mStateManager.getCurrentState().onTouchEvent(event);
	}

	/**
	 * Reads the flags only when the application is a ReaderApplication and treats them as 0
	 * otherwise, so every flag test is false in that case.
	 */
	private boolean checkAppFlags(int flag)
	{
		Context applicationContext = getContext().getApplicationContext();
		int flags = (applicationContext instanceof ReaderApplication)
			? ((ReaderApplication)applicationContext).getExtFlags() : 0;

		return (flag & flags) != 0;
	}

	/**
	 * Turns back through the renderer unless the page is unknown or already the first, in which
	 * case result 3 is reported to the callback.
	 */
	private void backwardPageRequestImpl()
	{
		Logger2.d();

		if (null != mCurrentPageInfo && !mCurrentPageInfo.isFirstPage())
		{
			shiftPageRequestImpl(2);
		}
		else
		{
			if (null != mVcCallback)
			{
				mVcCallback.onPageTurnCompleted(3);
			}
		}

	}

	/**
	 * Turns forward through the renderer unless the page is unknown or already the last, in which
	 * case result 2 is reported to the callback.
	 */
	private void forwardPageRequestImpl()
	{
		Logger2.d();

		if (null != mCurrentPageInfo && !mCurrentPageInfo.isLastPage())
		{
			shiftPageRequestImpl(1);
		}
		else
		{
			if (null != mVcCallback)
			{
				mVcCallback.onPageTurnCompleted(2);
			}
		}
	}

	/**
	 * Converts the renderer's attitude to a page-turn result: 1 gives 1, 2 gives 0, 3 gives 3, 4
	 * gives 2, and any other attitude gives 0.
	 */
	public int attitudeToPageTurnResult(int attitude)
	{
		switch (attitude)
		{
		case 1:
            return 1;

        case 2:
            return 0;

        case 3:
            return 3;

        case 4:
        	return 2;
		}

		return 0;
	}

	/**
	 * Direction 1 turns forward and 2 turns back, the same codes AutoState reads from the finished
	 * operation to move the index.
	 */
	private void shiftPageRequestImpl(int direction)
	{
		if (null != mEpubView)
		{
    		// A zoomed or selecting EPUB view takes the request as an undo: zoom and selection are
    		// cleared, result 4 is reported, and no page turns.
    		if (mEpubView.isZoomState() || mEpubView.isSelectorActivated())
    		{
    			mEpubView.resetZoom();
    			mEpubView.clearSelection();

        		if (null != mVcCallback)
        		{
        			mVcCallback.onPageTurnCompleted(4);
        		}

    			return;
    		}

			// The renderer is put on screen and the turn started before entering AutoState, which
			// runs the animation and moves the index when it finishes.
			showAnimationView(false);

			if (null != mPageRenderer && mPageRenderer.isReady())
			{
				mPageRenderer.autoTurn(direction);
			}

			// AutoState is entered even if the renderer was not ready to auto-turn, so its enter
			// still runs the renderer's animation and ends in StillState.
			mStateManager.setState(mAutoState);
		}
	}

	/**
	 * If several children implement the same interface, the last one wins. The EPUB view gets this
	 * controller as its callback and the application's capture delays.
	 */
	private void initialize()
	{
		/**
		 * ChildViewを探す。
		 * 1）IEpubView2
		 * 2）IPageRenderer
		 */
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			if (v instanceof IEpubView2)
			{
				mEpubView = (IEpubView2)v;
				mEpubView.setCallback(this); // ICallbackに通知を受ける
				mEpubView.setCaptureDelay(
					mReaderApplication.getCaptureDelay(),
					mReaderApplication.getCaptureDelayForJump()
					);
			}

			if (v instanceof IPageRenderer)
			{
				mPageRenderer = (IPageRenderer)v;
			}
		}
	}

	private int getDeviceOrientation()
	{
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Returns kPREV, kNEXT or kSTAY only when screen-tap turning is enabled, a package is loaded
	 * and the view is not zoomed. In the vertical split the tap's height fraction is compared with
	 * the tap area's top and bottom; otherwise its width fraction is compared with left and right
	 * and mapped through the package direction.
	 */
	private int evaluateTapPosition(MotionEvent e)
	{
		RectF tapArea = mReaderApplication.getSystemTapArea();

		if (null != mEpubPackage)
		{
			if (mEpubPackage.getSetting().getTurnByScreenTap())
			{
				if (!mEpubView.isZoomState())
				{
					// The vertical split applies when the setting's OMF view is on and either its
					// OMF option mode is 1 or the device is in landscape; taps between top and
					// bottom stay kSTAY.
					if (mEpubPackage.getSetting().getOmfView() && ((
						1 == mEpubPackage.getSetting().getOmfOptionMode())
						||
						(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)))
					{
						float posY = e.getY() / getHeight();
						if (posY < tapArea.top)
						{
							return kPREV;
						}

						if (tapArea.bottom < posY)
						{
							return kNEXT;
						}
					}
					else
					{
						// Example: width 1000, left 0.3, a tap at x 200 gives 0.2, which is left
						// of the area, so direction 0 returns kPREV and direction 1 returns kNEXT;
						// any other direction value returns kSTAY.
						float posX = e.getX() / getWidth();

						if (posX < tapArea.left)
						{
							switch (mEpubPackage.getDirection())
							{
							case 0:
								return kPREV;

							case 1:
								return kNEXT;
							}
						}
						else if (tapArea.right < posX)
						{
							switch (mEpubPackage.getDirection())
							{
							case 0:
								return kNEXT;

							case 1:
								return kPREV;
							}
						}
					}
				}
			}
		}

		return kSTAY;
	}

	/**
	 * Returns the first area containing the tap, or null. Area bounds are in density-independent
	 * units, so they are multiplied by density before comparing with pixel coordinates.
	 */
	private IEpubTapArea getTapArea(MotionEvent e, List<IEpubTapArea> areas, IScaleCoordinates coordinates)
	{
		if (null != areas)
		{
			float density = getContext().getResources().getDisplayMetrics().density;

			for (IEpubTapArea area : areas)
			{
				float left = area.getLeft();
				float top = area.getTop();
				float right = area.getRight();
				float bottom = area.getBottom();

				if (null != coordinates)
				{
					// At a scale of exactly 1 offsets are ignored. Example: left 100, offset 20,
					// scale 2 gives 160, and at density 2 the edge sits at pixel 320.
					if (1.0f != coordinates.scaleFactor())
					{
						left = (left - coordinates.offsetX()) * coordinates.scaleFactor();
						top = (top - coordinates.offsetY()) * coordinates.scaleFactor();

						right = (right - coordinates.offsetX()) * coordinates.scaleFactor();
						bottom = (bottom - coordinates.offsetY()) * coordinates.scaleFactor();
					}
				}

				if (
					(left * density <= e.getX()) &&
					(e.getX() <= right * density) &&
					(top * density <= e.getY()) &&
					(e.getY() <= bottom * density)
					)
				{
					return area;
				}
			}
		}

		return null;
	}

	/**
	 * Suppressed while the selector was active at the start of the gesture, so a tap that ends a
	 * selection does not also toggle the overlay.
	 */
	private void overlayAreaTapped()
	{
		if (null != mVcCallback && !bSelectorActivated)
		{
			mVcCallback.onOverlayAreaTapped();
		}
	}

	/**
	 * Runs on the UI thread because callers include EPUB view callbacks; raises the live EPUB view
	 * above the renderer and stops rendering.
	 */
	private void showBrowserView()
	{
		Logger2.d();

		if (getContext() instanceof Activity)
		{
			((Activity)getContext()).runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mEpubView instanceof View)
					{
						Logger2.d();

						bringChildToFront((View)mEpubView);

						invalidate();
						getParent().requestLayout();

						if (null != mPageRenderer)
						{
							mPageRenderer.stopRendering();
						}
					}
				}
			});
		}
	}

	private void showAudioControllerViews(boolean bShow)
	{
		if (null != mEpubOverlayUxView)
		{
			mEpubOverlayUxView.showMediaControllerViews(bShow);
		}
	}

	/**
	 * Turning the message on only schedules it, and only when the application's delay is positive;
	 * turning it off cancels any pending message and clears the view on the main thread, posting
	 * there if called from another thread.
	 */
	private void showProcessingMessage(boolean on)
	{
		if (null != mMessageView)
		{
			if (on)
			{
				long delay = mReaderApplication.getDelayForProcessingMessage();
				if (delay > 0)
				{
					postDelayed(mShowProcessingMessage, delay);
				}
			}
			else
			{
				removeCallbacks(mShowProcessingMessage);
				if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
				{
					mMessageView.clear();
				}
				else
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							mMessageView.clear();
						}
					});
				}
			}
		}
	}

	private void showLoadingDialog(boolean show, boolean usejumpEffect, Bitmap currentBitmap)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onShowLoadingDialog(show, usejumpEffect, currentBitmap);
		}
	}

	/**
	 * Posts to the UI thread to start the renderer and pass the stop flag to its
	 * popAfterNextRendering; nothing happens without a renderer or when the context is not an
	 * Activity.
	 */
	private void showAnimationView(final boolean stop)
	{
		Logger2.d();

		if ((getContext() instanceof Activity) &&
			(null != mPageRenderer)
			)
		{
			((Activity)getContext()).runOnUiThread(new Runnable()
			{
				public void run()
				{
					Logger2.d(stop);

					mPageRenderer.startRendering();
					mPageRenderer.popAfterNextRendering(stop);
				}
			});
		}
	}

	/**
	 * Needs API level 29, the magnifier not disabled, and an active selection drag. The magnifier
	 * is built on first use and reused until closeMagnifier, so its size reflects the orientation
	 * and direction at the time it was built.
	 */
	private void showMagnifier(MotionEvent e)
	{
		if (Build.VERSION.SDK_INT >= 29 && bEnableMagnifire && mInSelectionDragEvent)
		{
			if (null == mMagnifier)
			{
				Magnifier.Builder builder = new Magnifier.Builder(getRootView());

				int width;
				int height;
				// Example: portrait 1080 by 1920 with direction 0 gives 540 by 240, shown 240
				// above the finger; with direction 1 the size is 270 by 640, shown one width to
				// the left.
				if (getDeviceOrientation() == Configuration.ORIENTATION_PORTRAIT)
				{
					if (getEpubPackage().getDirection() == 1)
					{
						width = getWidth() / 4;
						height = getHeight() / 3;
					}
					else
					{
						width = getWidth() / 2;
						height = getHeight() / 8;
					}
				}
				else if (getEpubPackage().getDirection() == 1)
				{
					width = getWidth() / 6;
					height = getHeight() / 3;
				}
				else
				{
					width = getWidth() / 4;
					height = getHeight() / 4;
				}

				int offsetX;
				int offsetY;
				if (getEpubPackage().getDirection() == 1)
				{
					offsetX = -width;
					offsetY = 0;
				}
				else
				{
					offsetY = -height;
					offsetX = 0;
				}

				builder.setSize(width, height);
				builder.setDefaultSourceToMagnifierOffset(offsetX, offsetY);

				IEpubSetting setting;
				int background;
				if (null != mEpubPackage && null != (setting = mEpubPackage.getSetting()))
				{
					background = setting.getBackground();
				}
				else
				{
					background = 0;
				}

				// Overlay chosen from the setting's background value, or 0 when no setting is
				// available; null clears any overlay.
				Drawable overlay = mReaderApplication.getMagnifierOverlay(background);
				if (null != overlay)
				{
					builder.setOverlay(overlay);
				}
				else
				{
					builder.setOverlay(null);
				}

				mMagnifier = builder.build();
			}

			switch (e.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				mMagnifier.show(e.getX(), e.getY());
				break;

			// Moves use raw screen coordinates minus this view's screen location, which keeps the
			// magnifier under the finger; down uses the event's view coordinates directly.
			case MotionEvent.ACTION_MOVE:
				{
					int[] location = new int[2];
					getLocationOnScreen(location);
					mMagnifier.show(e.getRawX() - location[0], e.getRawY() - location[1]);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				closeMagnifier();
				break;
			}
		}
	}

	/**
	 * Also clears the selection-drag flag, so the magnifier is not rebuilt until a new drag
	 * starts.
	 */
	private void closeMagnifier()
	{
		if (Build.VERSION.SDK_INT >= 29)
		{
			if (null != mMagnifier)
			{
				mMagnifier.dismiss();
				mMagnifier = null;
				mInSelectionDragEvent = false;
			}
		}
	}

	/**
	 * A later request replaces an earlier one still waiting; the JumpState transition is skipped
	 * if already in JumpState.
	 */
	private void setJumpRequest(IJumpOperation op)
	{
		mLastJumpRequest = op;

		if (!(mStateManager.getCurrentState() instanceof JumpState))
		{
			mStateManager.setState(mJumpState);
		}
	}

	/**
	 * True only when the range around the EPUB view's current page lies inside the last reported
	 * preload range; StillState and SettingFinalizeState retry until it does.
	 */
	private boolean checkUpdatePreloadRange()
	{
		boolean retValue = false;

		if (null != mEpubView)
		{
			IEpubPageInfo pageInfo = mEpubView.getCurrentPageInfo();
			if (null != pageInfo)
			{
				int currentIndex = pageInfo.getStartIndex();
				int first, end;

				// For page direction 1 the range reaches one past the current index unless the
				// page is first and one before unless it is last; direction 0 mirrors this.
				// Example: index 10, direction 0, neither edge gives 9 and 11 after ordering,
				// covered by a reported range of 8 to 12.
				switch (pageInfo.getPageDirection())
				{
				default:
					end = currentIndex;
					first = currentIndex;
					break;

				case 1:
					if (!pageInfo.isFirstPage())
					{
						end = currentIndex + 1;
					}
					else
					{
						end = currentIndex;
					}

					if (!pageInfo.isLastPage())
					{
						first = currentIndex - 1;
					}
					else
					{
						first = currentIndex;
					}
					break;

				case 0:
					if (!pageInfo.isFirstPage())
					{
						end = currentIndex - 1;
					}
					else
					{
						end = currentIndex;
					}

					if (!pageInfo.isLastPage())
					{
						first = currentIndex + 1;
					}
					else
					{
						first = currentIndex;
					}
					break;
				}

				/**
				 * 順序の補正
				 */
				if (first >= end)
				{
					int tmp = first;
					first = end;
					end = tmp;
				}

				Logger2.d(
					currentIndex,
					mLastPreloadRangeStart,
					mLastPreloadRangeEnd,
					first,
					end
					);

				// On false the debug monitor shows a waiting marker so the hold-up is visible.
				retValue = (mLastPreloadRangeStart <= first) && (end <= mLastPreloadRangeEnd);
				if (retValue)
				{
					Logger2.d();
				}
				else
				{
					Logger2.d();
				}
			}
			else
			{
				Logger2.d();
			}
		}

		if (!retValue)
		{
			if (null != mDebugMonitor)
			{
				mDebugMonitor.setText("check preload", new float[]{0, 0, 0, 1});
			}
		}

		return retValue;
	}

	/**
	 * Callers set mCurrentPageInfo to non-null page info just before this. Each registered media
	 * player whose href matches an audio tap area of the new page keeps playing; any other player
	 * is stopped and removed, and the overlay's audio control index is reset.
	 */
	private void onSpineChanged()
	{
		Logger2.d(mCurrentPageInfo == null ? "null" : mCurrentPageInfo.getSpineIdRef(), mCurrentPageIndex);

		final List<IEpubTapArea> areas = mCurrentPageInfo.getTapAreas();
		if (null != mReaderApplication.getMediaPlayerManager())
		{
			mReaderApplication.getMediaPlayerManager().foreach(new IRdkMediaPlayerManager.ILambda()
			{
				public void execute(IRdkMediaPlayerManager self, IRdkMediaPlayer mediaPlayer)
				{
					if (null != mediaPlayer)
					{
						String href = mediaPlayer.getHref();
						if (null != href)
						{
							for (IEpubTapArea area : areas)
							{
								if (area instanceof IEpubTapAreaAudio)
								{
									if (href.equals(((IEpubTapAreaAudio)area).getHref()))
									{
										// This return only leaves the lambda for the current
										// player, so the next player is still checked.
										return;
									}
								}
							}
						}

						mediaPlayer.stop();
						mReaderApplication.getMediaPlayerManager().remove(mediaPlayer);
					}
				}
			});
		}

		if (null != mEpubOverlayUxView)
		{
			mEpubOverlayUxView.resetAudioControlIndex();
		}
	}

	/**
	 * For each audio tap area of the current page, saved status that says resume wins over
	 * auto-start; auto-start needs both the book setting and the element flag. The saved status is
	 * cleared afterwards so it is only applied once.
	 */
	private void setupMediaPlayers()
	{
		if (null != mCurrentPageInfo)
		{
			IRdkMediaPlayerManager mediaPlayerManager = mReaderApplication.getMediaPlayerManager();

			for (IEpubTapArea area : mCurrentPageInfo.getTapAreas())
			{
				if (area instanceof IEpubTapAreaAudio)
				{
					IAudioElement audioElement = AudioElement.newInstance((IEpubTapAreaAudio)area);
					IRdkMediaPlayerManager.IStatus status = mediaPlayerManager.getStatus(lastMediaPlayerStatus, audioElement);

					if (null != status && status.isResume())
					{
						lastMediaPlayerStatus = null;
						playSoundResume(audioElement, status);
						continue;
					}

					if (mEpubPackage.getSetting().enableAutoStart() && audioElement.isAutoStart())
					{
						playSoundAutoStart(audioElement);
					}
				}
			}

			lastMediaPlayerStatus = null;
		}
	}

	/**
	 * Asks the proxy whether the element's href is already playing and, only if not, asks the
	 * hosting activity to start it from the element's initial position without resuming.
	 */
	private void playSoundAutoStart(final IAudioElement audioElement)
	{
		if (null != mSoundProxy && null != audioElement)
		{
			mSoundProxy.isPlaying(audioElement.getHref(), new ISoundProxy.IPlayedCallback()
			{
				public void onResult(ISoundProxy proxy, boolean bPlaying)
				{
					if (!bPlaying)
					{
						int initialPosition = audioElement.getInitialPosition();

						if (getContext() instanceof IReaderActivity)
						{
							((IReaderActivity)getContext()).onStartAudioPlay(
								proxy,
								AudioSpec.newInstance(mEpubPackage.getContentPath(), audioElement),
								false,
								initialPosition
								);
						}
					}
				}
			});
		}
	}

	private void playSoundResume(final IAudioElement audioElement, final IRdkMediaPlayerManager.IStatus status)
	{
		if (null != mSoundProxy && null != audioElement)
		{
			mSoundProxy.isPlaying(audioElement.getHref(), new ISoundProxy.IPlayedCallback()
			{
				public void onResult(ISoundProxy proxy, boolean bPlaying)
				{
					if (!bPlaying)
					{
						int initialPosition = audioElement.getInitialPosition();
						boolean bResume = null != status && status.isResume();

						// A saved start position overrides the element's initial position unless
						// it is -1.
						if (bResume && status.startPos() != -1L)
						{
							initialPosition = (int)status.startPos();
						}

						if (getContext() instanceof IReaderActivity)
						{
							((IReaderActivity)getContext()).onStartAudioPlay(
								mSoundProxy,
								AudioSpec.newInstance(mEpubPackage.getContentPath(), audioElement),
								bResume,
								initialPosition
								);
						}
					}
				}
			});
		}
	}

	// --------------------------------------------------------------------------------

	// IEpubView2

	public void onInitialLoad(IEpubPageInfo pageInfo)
	{
		// Called when the EPUB view first loads: takes its start index, clears the last-index and
		// spine markers so the next StillState reloads fully, and stops the renderer.
		Logger2.d(pageInfo.getStartIndex());

		mCurrentPageIndex = pageInfo.getStartIndex();
		mLastPageIndex = -1;
		mLastSpineIdRef = null;

		if (null != mPageRenderer)
		{
			mPageRenderer.stopRendering();
		}
	}

	/**
	 * Only RawState follows the EPUB view's own page changes; in the other states the index is
	 * driven by the controller and its renderer.
	 */
	public void onPageChanged(IEpubPageInfo pageInfo)
	{
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			((RawState)mStateManager.getCurrentState()).setCurrentPageInfo(pageInfo);
		}
	}

	/**
	 * Outside RawState the change is forwarded only when it concerns the page currently shown, so
	 * changes to preloaded neighbours do not update the UI.
	 */
	@Override
	public void onChangeBookmarkStatus(IEpubPageInfo pageInfo)
	{
		if (!(mStateManager.getCurrentState() instanceof RawState))
		{
			if (null != mCurrentPageInfo && mCurrentPageInfo.getStartIndex() == pageInfo.getStartIndex())
			{
				if (null != mVcCallback)
				{
					mVcCallback.onSetPageChanged(pageInfo);
				}

				if (null != mPageRenderer)
				{
					mPageRenderer.forceUpdateTexture();
				}
			}
			else
			{
				Logger2.d();
			}
		}
	}

	public void onSetTotalPageCounts(int total)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onSetTotalPageCounts(total);
		}
	}

	/**
	 * Link taps from the EPUB view are acted on only in RawState; in the other states taps go
	 * through tap areas and tap-position handling.
	 */
	@Override
	public void onExternalLinkTapped(String path)
	{
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			tapExternalLink(path);
		}
	}

	@Override
	public void onInternalLinkTapped(String path)
	{
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			tapInternalLink(path);
		}
	}

	@Override
	public void onNonLinearLinkTapped(String path)
	{
		if (mStateManager.getCurrentState() instanceof RawState)
		{
			tapNonLinearLink(path);
		}
	}

	public void tapInternalLink(String path)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onInternalLinkTapped(path);
		}
	}

	public void tapExternalLink(String path)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onExternalLinkTapped(path);
		}
	}

	/**
	 * Side 0 uses the lower page's fields and side 1 the higher page's; an existing bookmark is
	 * removed, and a new one is only added when that side's top CFI is non-empty.
	 */
	public void tapBookmark(final int pageTop)
	{
		if (null == mCurrentPageInfo)
		{
			return;
		}

		if (null == mEpubView)
		{
			return;
		}

		switch (pageTop)
		{
		case 0:
		{
			EpubBookmark bookmark = EpubBookmark.newInstance(
				mCurrentPageInfo.getLowerPageTopCfi(),
				mCurrentPageInfo.getLowerBookmarkText(),
				mCurrentPageInfo.getLowerPageNum()
				);

			if (mCurrentPageInfo.getLowerPageHasBookmark())
			{
				// delete bookmark
				mEpubView.setBookmark(
					bookmark,
					false,
					new IEpubView2.ISetBookmarkCallback()
					{
						public void onCompleted(boolean success)
						{
							// The flag, texture and callback are updated whatever success value
							// comes back.
							GriffinPageChanged.setLowerPageHasBookmark(mCurrentPageInfo, false);

							if (null != mPageRenderer)
							{
								mPageRenderer.forceUpdateTexture();
							}

							if (null != mVcCallback)
							{
								mVcCallback.onChangeBookmarkState(0, false);
							}
						}
					});
			}
			else
			{
				// add bookmark
				if (!TextUtils.isEmpty(mCurrentPageInfo.getLowerPageTopCfi()))
				{
					mEpubView.setBookmark(
						bookmark,
						true,
						new IEpubView2.ISetBookmarkCallback()
						{
							public void onCompleted(boolean success)
							{
								GriffinPageChanged.setLowerPageHasBookmark(mCurrentPageInfo, true);

								if (null != mPageRenderer)
								{
									mPageRenderer.forceUpdateTexture();
								}

								if (null != mVcCallback)
								{
									mVcCallback.onChangeBookmarkState(0, true);
								}
							}
						});
				}
			}
		}
		break;

		case 1:
		{
			EpubBookmark bookmark = EpubBookmark.newInstance(
				mCurrentPageInfo.getHigherPageTopCfi(),
				mCurrentPageInfo.getHigherBookmarkText(),
				mCurrentPageInfo.getHigherPageNum()
				);

			if (mCurrentPageInfo.getHigherPageHasBookMark())
			{
				// delete bookmark
				mEpubView.setBookmark(
					bookmark,
					false,
					new IEpubView2.ISetBookmarkCallback()
					{
						public void onCompleted(boolean success)
						{
							GriffinPageChanged.setHigherPageHasBookmark(mCurrentPageInfo, false);

							if (null != mPageRenderer)
							{
								mPageRenderer.forceUpdateTexture();
							}

							if (null != mVcCallback)
							{
								mVcCallback.onChangeBookmarkState(1, false);
							}
						}
					});
			}
			else
			{
				// add bookmark
				if (!TextUtils.isEmpty(mCurrentPageInfo.getHigherPageTopCfi()))
				{
					mEpubView.setBookmark(
						bookmark,
						true,
						new IEpubView2.ISetBookmarkCallback()
						{
							public void onCompleted(boolean success)
							{
								GriffinPageChanged.setHigherPageHasBookmark(mCurrentPageInfo, true);

								if (null != mPageRenderer)
								{
									mPageRenderer.forceUpdateTexture();
								}

								if (null != mVcCallback)
								{
									mVcCallback.onChangeBookmarkState(1, true);
								}
							}
						});
				}
			}
		}
		break;
		}
	}

	public void tapNonLinearLink(String path)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onNonLinearLinkTapped(path);
		}
	}

	public void onOverlayAreaTapped()
	{
		if ((mStateManager.getCurrentState() instanceof RawState))
		{
			overlayAreaTapped();
		}
	}

	/**
	 * When screen-tap turning is enabled and the view is not zoomed, tap-position handling deals
	 * with the tap, so this returns; otherwise the tap acts as an overlay tap.
	 */
	@Override
	public void onPageTurnAreaTapped(int area)
	{
		if (mEpubPackage.getSetting().getTurnByScreenTap() && !mEpubView.isZoomState())
		{
			return;
		}

		onOverlayAreaTapped();
	}

	/**
	 * Stores the scale for getTapArea before passing it to the view and overlay, so tap-area hit
	 * tests follow the zoom.
	 */
	public void onPageScaleFactorChanged(float scaleFactor)
	{
		mScaleCoordinates.mScaleFactor = scaleFactor;

		if (null != mEpubView)
		{
			if (mEpubView instanceof IZoomableDisplay)
			{
				((IZoomableDisplay)mEpubView).setPageScaleFactor(scaleFactor);
			}
		}

		if (null != mEpubOverlayUxView) // zoomした時にOverlayViewを更新したい。
		{
			mEpubOverlayUxView.setPageScaleFactor(scaleFactor);
		}
	}

	public void onPinchViewportOffsetChanged(float offsetX, float offsetY)
	{
		mScaleCoordinates.mOffsetX = offsetX;
		mScaleCoordinates.mOffsetY = offsetY;

		if (null != mEpubView)
		{
			if (mEpubView instanceof IZoomableDisplay)
			{
				((IZoomableDisplay)mEpubView).setPinchViewportOffset(offsetX, offsetY);
			}
		}

		if (null != mEpubOverlayUxView) // zoomした時にOverlayViewを更新したい。
		{
			mEpubOverlayUxView.setPinchViewportOffset(offsetX, offsetY);
			mEpubOverlayUxView.requestLayout();
			mEpubOverlayUxView.invalidate();
		}
	}

	/**
	 * Outside RawState, input is locked with a loading dialog while a highlight updates, and the
	 * renderer is put on screen; onUpdateHighlight then moves to ResetLocationState to rebuild the
	 * page.
	 */
	public void onUpdateHighlightStart(IEpubHighlight highlight)
	{
		if (!(mStateManager.getCurrentState() instanceof RawState))
		{
			post(new Runnable()
			{
				public void run()
				{
					mStateManager.setState(mUserInputLockState);
					showAnimationView(true);
				}
			});
		}
	}

	public void onUpdateHighlight(IEpubHighlight highlight)
	{
		if (!(mStateManager.getCurrentState() instanceof RawState))
		{
			post(new Runnable()
			{
				public void run()
				{
					mStateManager.setState(mResetLocationState);
				}
			});
		}
	}

	/**
	 * ドラッグ選択開始時とドラッグ選択終了時の通知
	 */
	public void onSelectionEvent(int eventType, float left, float top)
	{
		// Type 2 starts a drag selection and type 3 ends it; any other type leaves the flag
		// unchanged.
		if (eventType == 2) {
			mInSelectionDragEvent = true;
		}
		else if (eventType == 3) {
			mInSelectionDragEvent = false;
		}

		if (null != mVcCallback)
		{
			mVcCallback.onSelectionEvent(eventType, left, top);
		}
	}

	public void onSetBookInfo(IEpubBookInfo bookInfo)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onSetBookInfo(bookInfo);
		}
	}

	/**
	 * Only stores the range; checkUpdatePreloadRange reads it later.
	 */
	public void onUpdatePreloadRange(int rangeStart, int rangeEnd)
	{
		mLastPreloadRangeStart = rangeStart;
		mLastPreloadRangeEnd = rangeEnd;
	}

	public void onSelectHighlight(float x, float y, String html)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onSelectHighlight(x, y, html);
		}
	}

	// IEpubView2 selection changed
	public void onSelectionChanged(String srcText)
	{
		if (null != mVcCallback)
		{
			mVcCallback.onSelectionChanged(srcText);
		}
	}

	// --------------------------------------------------------------------------------

	// IViewControllerState

	public class InitialState extends SimpleState
	{
		/**
		 * Starting state before load; its inherited handlers ignore page requests and consume
		 * touches through the gesture handler.
		 */
		private InitialState() { super(); }
	}

	/**
	 * A deferred jump: JumpState calls execute with its page-changed callback, and getFromPos
	 * gives the position to record in history, or null to record nothing.
	 */
	public interface IJumpOperation
	{
		void execute(IEpubView2.IPageChangedCallback callback);
		String getFromPos();
	}

	public class JumpToCfi implements IJumpOperation
	{
		private String mCfiString;
		private String mFromPos;


		public JumpToCfi(String cfi, String from)
		{
			mCfiString = cfi;
			mFromPos = from;
		}

		public void execute(IEpubView2.IPageChangedCallback callback)
		{
			// When the target equals the starting position no jump is made: the callback gets the
			// current page info and the loading dialog is closed on the next loop.
			if (null != mFromPos && mFromPos.equalsIgnoreCase(mCfiString))
			{
				callback.onCompleted(mCurrentPageInfo, false);

				ViewController.this.post(new Runnable()
				{
					public void run()
					{
						showLoadingDialog(false, false, null);
					}
				});

				return;
			}

			if (null != mEpubView)
			{
				mEpubView.jumpToCfi(mCfiString, callback);
			}
			else
			{
				Logger2.d();
			}
		}

		public String getFromPos()
		{
			return mFromPos;
		}
	}

	public class JumpToUrl implements IJumpOperation
	{
		private String mUrlString;
		private String mFromPos;

		public JumpToUrl(String urlString, String fromPos)
		{
			mUrlString = urlString;
			mFromPos = fromPos;
		}

		public void execute(IEpubView2.IPageChangedCallback callback)
		{
			if (null != mEpubView)
			{
				mEpubView.jumpToUrl(mUrlString, callback);
			}
		}

		public String getFromPos()
		{
			return mFromPos;
		}
	}

	public class JumpToPage implements IJumpOperation
	{
		private int mPageNum;
		private String mFromPos;

		public JumpToPage(int pageNum, String fromPos)
		{
			mPageNum = pageNum;
			mFromPos = fromPos;
		}

		public void execute(IEpubView2.IPageChangedCallback callback)
		{
			if (null != mEpubView)
			{
				mEpubView.jumpToPage(mPageNum, callback);
			}
		}

		public String getFromPos()
		{
			return mFromPos;
		}
	}

	/**
	 * Contract for every controller state: enter and leave hooks, page requests, touch handling
	 * and a debug colour marker.
	 */
	public interface IViewControllerState extends BaseState
	{
		public abstract void enter();

		public abstract void leave();

		// --------------------------------------------------------------------------------

		public abstract void forwardPageRequest();

		public abstract void backwardPageRequest();

		// --------------------------------------------------------------------------------

		public abstract boolean onTouchEvent(MotionEvent event);

		/**
		 * red: 0.0-1.0
		 * green: 0.0-1.0
		 * blue: 0.0-1.0
		 * alpha: 0.0-1.0
		 */
		public abstract float[] stateMarker();
	}

	/**
	 * Base for all states: enter shows the state name and marker on the debug monitor and makes
	 * this state the gesture handler's listener, leave undoes both, and all gesture callbacks
	 * report unhandled.
	 */
	public class SimpleState implements IViewControllerState, IMotionEventHandler.IListener
	{
		/**
		 * Alpha 0, so the default marker is invisible on the debug monitor.
		 */
		private float[] marker = new float[]{1, 1, 1, 0};

		public void enter()
		{
			Logger2.d(toString());

			if (null != mDebugMonitor)
			{
				final String name = getClass().getSimpleName();
				final float[] rgba = stateMarker();

				ViewController.this.post(new Runnable()
				{
					public void run()
					{
						mDebugMonitor.setText(name, rgba);
					}
				});
			}

			mMotionEventHandler.setListener(this);
		}

		public void forwardPageRequest() {}
		public void backwardPageRequest() {}

		public void leave()
		{
			Logger2.d(toString());

			if (null != mDebugMonitor)
			{
				ViewController.this.post(new Runnable()
				{
					public void run()
					{
						mDebugMonitor.setText("", null);
					}
				});
			}

			mMotionEventHandler.setListener(null);
		}

		public boolean onDoubleTap(MotionEvent e) { return false; }

		public boolean onDown(MotionEvent e) { return false; }

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

		public void onLongPress(MotionEvent e) {}

		public boolean onLongPressFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

		public boolean onLongPressScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

		public boolean onLongPressScrollUp(MotionEvent e1, MotionEvent e2) { return false; }

		public boolean onLongPressUp(MotionEvent e1, MotionEvent e2) { return false; }

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

		public boolean onScrollUp(MotionEvent e1, MotionEvent e2) { return false; }

		public boolean onSingleTap(MotionEvent e) { return false; }

		/**
		 * Consumes every touch and lets the gesture handler call back into the listener methods.
		 */
		public boolean onTouchEvent(MotionEvent event)
		{
			mMotionEventHandler.onTouchEvent(event);

			return true;
		}

		public float[] stateMarker()
		{
			return marker;
		}

		public String toString()
		{
			return getClass().getSimpleName();
		}
	}

	/**
	 * Non-GL state in which the EPUB view turns its own pages and receives touches; the controller
	 * follows its page changes through setCurrentPageInfo.
	 */
	public class RawState extends SimpleState
	{
		/**
		 * Posted 800 ms after a fling or scroll ends to rebuild the overlay's tap-area list once
		 * the page has settled.
		 */
		private final Runnable mRefreshMediaControllerViews = new Runnable()
		{
			public void run()
			{
				if (null != mCurrentPageInfo)
				{
					if (null != mEpubOverlayUxView)
					{
						mEpubOverlayUxView.setTapAreaList(mEpubPackage, mCurrentPageIndex, mCurrentPageInfo.getTapAreas());
					}
				}
			}
		};

		private void hideOverlayItems()
		{
			showAudioControllerViews(false);
		}

		/**
		 * True between a second pointer going down and a pointer going up; while set, touches
		 * bypass the gesture handler and go straight to the EPUB view.
		 */
		private boolean bMultiTouch = false;

		private RawState() { super(); }

		private void updateCurrentPageInfo()
		{
			if (null != mEpubView)
			{
				IEpubPageInfo pageInfo = mEpubView.getCurrentPageInfo();
				setCurrentPageInfo(pageInfo);
			}
		}

		/**
		 * Stores the page and its start index, reports result 1 and the page change, runs
		 * spine-change handling, sets up audio and updates the overlay's tap areas; null page info
		 * is only logged.
		 */
		public void setCurrentPageInfo(IEpubPageInfo pageInfo)
		{
			if (null != pageInfo)
			{
				Logger2.d(pageInfo.toString());

				mCurrentPageInfo = pageInfo;
				mCurrentPageIndex = mCurrentPageInfo.getStartIndex();

				if (null != mVcCallback)
				{
					mVcCallback.onPageTurnCompleted(1);
					mVcCallback.onSetPageChanged(pageInfo);
				}

				if (null != mCurrentPageInfo)
				{
					String spineIdRef = mCurrentPageInfo.getSpineIdRef();
					if (null != spineIdRef && !spineIdRef.equals(mLastSpineIdRef))
					{
						onSpineChanged();
						mLastSpineIdRef = spineIdRef;
					}
				}

				setupMediaPlayers();

				if (null != mCurrentPageInfo && null != mEpubOverlayUxView)
				{
					mEpubOverlayUxView.setTapAreaList(mEpubPackage, mCurrentPageIndex, mCurrentPageInfo.getTapAreas());
				}
				return;
			}

			new Throwable("setCurrentPageInfo(null)");
			LogHolder.error();
		}

		/**
		 * Syncs page info from the EPUB view, shows the live view, hides any loading dialog and
		 * turns off the view's page management, which LoadingState turns on for GL.
		 */
		public void enter()
		{
        	super.enter();

			updateCurrentPageInfo();
			showBrowserView();

			showLoadingDialog(false, false, null);

			if (null != mEpubView)
			{
				mEpubView.setPageManagement(false);
			}

			if (null != mDebugMonitor)
			{
				mDebugMonitor.show(false);
			}
		}

		public void leave()
		{
        	super.leave();
		}

		/**
		 * The ignore flag is cleared first so a no-more-page report from an earlier request cannot
		 * swallow this one's.
		 */
		public void backwardPageRequest()
		{
			bIgnoreNoMorePageNotify = false;

			if (null == mCurrentPageInfo)
			{
				updateCurrentPageInfo();
			}

			if (null != mEpubView)
			{
				if (!mEpubView.isZoomState() && !mEpubView.isSelectorActivated())
				{
					if (null != mCurrentPageInfo)
					{
						// With OMF view on, the request is always passed to the EPUB view even on
						// the first page; otherwise the first page reports result 3 without
						// moving.
						if (mEpubPackage.getSetting().getOmfView() || !mCurrentPageInfo.isFirstPage())
						{
							hideOverlayItems();
							mEpubView.prevPage(null);
							return;
						}

						if (null != mVcCallback)
						{
							mVcCallback.onPageTurnCompleted(3);
							mEpubView.notifyCmdCompleted();
							bIgnoreNoMorePageNotify = true;
						}
					}
				}
				else
				{
					// A zoomed or selecting view takes the request as undo: zoom and selection are
					// cleared and result 4 is reported.
					mEpubView.resetZoom();
					mEpubView.clearSelection();

					if (null != mVcCallback)
					{
						mVcCallback.onPageTurnCompleted(4);
					}
				}
			}
		}

		public void forwardPageRequest()
		{
			bIgnoreNoMorePageNotify = false;

			if (null == mCurrentPageInfo)
			{
				updateCurrentPageInfo();
			}

			if (null != mEpubView)
			{
				if (!mEpubView.isZoomState() && !mEpubView.isSelectorActivated())
				{
					if (null != mCurrentPageInfo)
					{
						if (mEpubPackage.getSetting().getOmfView() || !mCurrentPageInfo.isLastPage())
						{
							hideOverlayItems();
							mEpubView.nextPage(null);
							return;
						}

						if (null != mVcCallback)
						{
							mVcCallback.onPageTurnCompleted(2);
							mEpubView.notifyCmdCompleted();
							bIgnoreNoMorePageNotify = true;
						}
					}
				}
				else
				{
					mEpubView.resetZoom();
					mEpubView.clearSelection();

					if (null != mVcCallback)
					{
						mVcCallback.onPageTurnCompleted(4);
					}
				}
			}
		}

		/**
		 * The ACTION_DOWN copy is dispatched before the gesture handler sees the event, so the
		 * EPUB view always gets the start of a gesture.
		 */
		public boolean onTouchEvent(MotionEvent event)
		{
			if (null != mEpubView)
			{
				showMagnifier(event);

				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
					{
						bSelectorActivated = mEpubView.isSelectorActivated();

						bMultiTouch = false;

						// ONTOUCHでイベント吸い上げたら、ちゃんと発行するのウチのミッションだった…
						MotionEvent me = MotionEvent.obtain(event);
				        mEpubView.dispatchTouchEvent(me);
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					{
						hideOverlayItems();

						mEpubView.dispatchTouchEvent(event);

						bMultiTouch = true;
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					{
						hideOverlayItems();

						mEpubView.dispatchTouchEvent(event);

						bMultiTouch = false;
					}
					break;
				}

				// During multi-touch the raw stream goes to the EPUB view for pinching; otherwise
				// the gesture handler decides, and its callbacks forward what the view should get.
				if (bMultiTouch)
				{
					mEpubView.dispatchTouchEvent(event);
				}
				else
				{
					mMotionEventHandler.onTouchEvent(event);
				}
			}

			return true;
		}

		/**
		 * A hit tap area cancels the EPUB view's touch and handles the tap itself; a page-turn
		 * zone cancels and turns the page; elsewhere an ACTION_UP is sent so the EPUB view
		 * finishes the tap on its own.
		 */
		public boolean onSingleTap(MotionEvent e)
		{
			if ((null == mCurrentPageInfo) ||
				(null == mEpubView))
			{
				return true;
			}

			MotionEvent me = MotionEvent.obtain(e);

			IEpubTapArea area = ViewController.this.getTapArea(e, mCurrentPageInfo.getTapAreas(), mScaleCoordinates);

			if (null != area)
			{
				me.setAction(MotionEvent.ACTION_CANCEL);
		        mEpubView.dispatchTouchEvent(me);

				area.onTap(e, ViewController.this);
			}
			else
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					prevPage();

					{
						me.setAction(MotionEvent.ACTION_CANCEL);

				        mEpubView.dispatchTouchEvent(me);
					}

					break;

				case kNEXT:
					nextPage();

					{
						me.setAction(MotionEvent.ACTION_CANCEL);

				        mEpubView.dispatchTouchEvent(me);
					}

					break;

				default:
					me.setAction(MotionEvent.ACTION_UP);

			        mEpubView.dispatchTouchEvent(me);
					break;
				}
			}

			return true;
		}

		/**
		 * With double taps ignored, a double tap acts like a tap; otherwise the EPUB view's touch
		 * is cancelled and the tap either resets zoom or zooms to 2x around the tap point.
		 */
		public boolean onDoubleTap(MotionEvent e)
		{
			if (mReaderApplication.ignoreDoubleTap())
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					prevPage();
					break;

				case kNEXT:
					nextPage();
					break;

				default:
					overlayAreaTapped();
					break;
				}
			}
			else
			{
				if (null != mEpubView)
				{
					MotionEvent me = MotionEvent.obtain(e);

					me.setAction(MotionEvent.ACTION_CANCEL);

					mEpubView.dispatchTouchEvent(me); // 強制的なキャンセル

					if (mEpubView.isZoomState())
					{
						/**
						 * zoomがかかっているので、double-tapが来たらzoomを戻す。
						 */
						mEpubView.resetZoom();
					}
					else
					{
						switch (evaluateTapPosition(e))
						{
						case kPREV:
							if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
							{
								prevPage();
							}
							else
							{
								// The tap point is scaled by density before passing it as both
								// pivot and last point; in a turn zone this only happens when
								// double taps there are not ignored.
								float scale = 2.0f;
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								float diff = displayMetrics.density;
								float x = e.getX() * diff;
								float y = e.getY() * diff;
								mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
							}
							break;

						case kNEXT:
							if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
							{
								nextPage();
							}
							else
							{
								float scale = 2.0f;
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								float diff = displayMetrics.density;
								float x = e.getX() * diff;
								float y = e.getY() * diff;
								mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
							}
							break;

						default:
							float scale = 2.0f;
							DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
							float diff = displayMetrics.density;
							float x = e.getX() * diff;
							float y = e.getY() * diff;
							mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
							break;
						}
					}
				}
			}

			return true;
		}

		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		/**
		 * OMF view, a non-zero page transition or zoom lets the EPUB view handle the fling;
		 * otherwise the controller decides the turn from the fling and returns whether a page
		 * request was made.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean bTurned = false;

			if ((null != mEpubView) && (null != mEpubPackage))
			{
				if (mEpubPackage.getSetting().getOmfView() ||
					(mEpubPackage.getSetting().getPageTransition() != 0) ||
					mEpubView.isZoomState()
					)
				{
					hideOverlayItems();

			        mEpubView.dispatchTouchEvent(e2); // ENGにflingを伝える
				}
				else
				{
					{
						MotionEvent me = MotionEvent.obtain(e2);
						me.setAction(MotionEvent.ACTION_CANCEL);
						mEpubView.dispatchTouchEvent(me);
					}

					// Cosine of the fling angle; a zero velocity gives NaN, which fails both
					// comparisons below, so no turn happens.
					float a = velocityX / (float)Math.sqrt(velocityY * velocityY + velocityX * velocityX);

					float dx = e1.getX() - e2.getX();

					// Needs more than 100 px horizontal travel, and the product with 1.4142135
					// must pass ±1, meaning within 45 degrees of horizontal. Example: velocity
					// (-300, 100) gives -0.949, times 1.414 is -1.342, so direction 0 turns
					// forward.
					if (10000.0f < dx * dx)
					{
						if ((1.4142135f * a) < -1.0f)
						{
							switch (mEpubPackage.getDirection())
							{
							case 0:
								forwardPageRequest();
								bTurned = true;
								break;

							case 1:
								backwardPageRequest();
								bTurned = true;
								break;
							}
						}
						else if (1.0f < (1.4142135f * a))
						{
							switch (mEpubPackage.getDirection())
							{
							case 0:
								backwardPageRequest();
								bTurned = true;
								break;

							case 1:
								forwardPageRequest();
								bTurned = true;
								break;
							}
						}
					}
				}

				// Overlay tap areas are rebuilt after the fling, whether or not a page turned.
				getHandler().postDelayed(mRefreshMediaControllerViews, 800);
			}

			return bTurned;
		}

		/**
		 * Scrolls hide the audio controls and go to the EPUB view so it can pan or select.
		 */
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
		{
			hideOverlayItems();

			if (null != mEpubView)
			{
				mEpubView.dispatchTouchEvent(e2);
			}

			return true;
		}

		public boolean onScrollUp(final MotionEvent e1, final MotionEvent e2)
		{
			if (null != mEpubView)
			{
		        mEpubView.dispatchTouchEvent(e2);
			}

			getHandler().postDelayed(mRefreshMediaControllerViews, 800);

			return true;
		}
	}

	/**
	 * Transit state that resets per-page markers and then moves straight to StillState; it never
	 * waits for input.
	 */
	public class EntryState extends SimpleState
	{
		private float[] marker = new float[]{0, 0.5f, 1, 1};

		private EntryState() { super(); }

		/**
		 * Turns on the EPUB view's page management and forgets the DormantState's previous index,
		 * so the next DormantState visit prefetches forward.
		 */
		public void enter()
		{
			super.enter();

			if (null != mEpubView)
			{
				mEpubView.setPageManagement(true);
			}

			mDormantState.resetPreviousPageIndex();
			if (null != mEpubOverlayUxView)
			{
				mEpubOverlayUxView.resetAudioControlIndex();
			}

			mLastPageIndex = -1;
			mLastSpineIdRef = null;

			mStateManager.setState(mStillState);
		}

		public void leave()
		{
			super.leave();
		}

		public String toString()
		{
			return getClass().getSimpleName() +
				" index:" + mCurrentPageIndex;
		}

		public float[] stateMarker()
		{
			return marker;
		}
	}

	public class StillState extends SimpleState
	{
		private int currentIndex;
		private int prevIndex;
		private int nextIndex;

		/**
		 * Final step of loading: any completed fetch moves to DormantState.
		 */
		private IEpubView2.IPageChangedCallback complete = new IEpubView2.IPageChangedCallback()
		{
			public void onCompleted(IEpubPageInfo currentPageInfo, boolean timeOut)
			{
				mStateManager.setState(mDormantState);
			}
		};

		/**
		 * Polls every second until the preload range covers the current page, then stops at a
		 * pending jump, skips work when the page was already handled, or loads the current page
		 * data and continues in mNotificationCurrentPageData.
		 */
		private Runnable processor = new Runnable()
		{
			public void run()
			{
				if ((null != mEpubView) && checkUpdatePreloadRange())
				{
					currentIndex = mCurrentPageIndex;
					nextIndex = mEpubView.calcNextIndex(currentIndex);
					prevIndex = mEpubView.calcPrevIndex(currentIndex);

					Logger2.d(currentIndex, prevIndex, nextIndex);

					/**
					 * JumpStateで停止できる。
					 */
					if (null != mLastJumpRequest)
					{
						mStateManager.setState(mJumpState);
						return;
					}

					// The same index StillState last left from means the page and neighbours are
					// already in place, so loading is skipped.
					if (mLastPageIndex == currentIndex)
					{
						mStateManager.setState(mDormantState);
						return;
					}

		    		showProcessingMessage(true);

					// Cached page data is used directly; otherwise the EPUB view moves to the
					// index and calls back when the data is ready.
					IPageData pageData = mEpubView.getPageData(currentIndex);
					if (null == pageData)
					{
						mEpubView.moveTo(currentIndex, true, mNotificationCurrentPageData);
					}
					else
					{
						mNotificationCurrentPageData.onCompleted(pageData.getPageInfo(), false);
					}
				}
				else
				{
					Logger2.d();

					outerController().postDelayed(processor, 1000);
				}
			}
		};

		/**
		 * Takes the loaded page as current, reports it, runs spine and audio handling, then
		 * fetches any missing neighbours before moving on through complete.
		 */
		private IEpubView2.IPageChangedCallback mNotificationCurrentPageData = new IEpubView2.IPageChangedCallback()
		{
			public void onCompleted(IEpubPageInfo info, boolean timeOut)
			{
	    		if (null != mPageRenderer)
	    		{
	    			mPageRenderer.forceUpdateTexture();
	    		}

	    		// カレントページ情報を更新する
				mCurrentPageInfo = info;

				if (null != mVcCallback)
				{
					mVcCallback.onSetPageChanged(info);
				}

				if (null != mCurrentPageInfo)
				{
					String spineIdRef = mCurrentPageInfo.getSpineIdRef();
					if (null != spineIdRef)
					{
						if (!spineIdRef.equals(mLastSpineIdRef))
						{
							onSpineChanged();
							mLastSpineIdRef = spineIdRef;
						}
					}
				}

				setupMediaPlayers();

				/*
				 * 前後のページデータを補完（プリロード）する。
				 */

				boolean isFirst = info.isFirstPage();
				boolean isLast = info.isLastPage();

				Logger2.d(info.getStartIndex(), isFirst, isLast);

				// A single-page book moves on at once; the first page fetches only the next, the
				// last page only the previous, and other pages fetch previous then next, each
				// skipped when its data is already cached.
				if (null != mEpubView)
				{
					if (isFirst)
					{
						if (isLast)
						{
							Logger2.d(currentIndex);

							complete.onCompleted(null, timeOut);
						}
						else
						{
							Logger2.d(currentIndex);

							if (null == mEpubView.getPageData(nextIndex))
							{
								mEpubView.moveTo(nextIndex, true, complete);
							}
							else
							{
								complete.onCompleted(null, timeOut);
							}
						}
					}
					else
					{
						if (isLast)
						{
							Logger2.d(currentIndex);

							if (null == mEpubView.getPageData(prevIndex))
							{
								mEpubView.moveTo(prevIndex, true, complete);
							}
							else
							{
								complete.onCompleted(null, timeOut);
							}
						}
						else
						{
							Logger2.d(currentIndex);

				    		if (null == mEpubView.getPageData(prevIndex))
				    		{
				    			mEpubView.moveTo(prevIndex, true, new IEpubView2.IPageChangedCallback()
								{
									public void onCompleted(IEpubPageInfo currentPageInfo, boolean timeOut)
									{
										if (mEpubView != null)
										{
											if (null == mEpubView.getPageData(nextIndex))
											{
												mEpubView.moveTo(nextIndex, true, complete);
											}
											else
											{
												complete.onCompleted(null, timeOut);
											}
										}
									}
								});
				    		}
				    		else
				    		{
								if (null == mEpubView.getPageData(nextIndex))
								{
									mEpubView.moveTo(nextIndex, true, complete);
								}
								else
								{
									complete.onCompleted(null, timeOut);
								}
				    		}
						}
					}
				}

				// The renderer is put on screen while neighbours are still being fetched.
				showAnimationView(true);
			}
		};

		private float[] marker = new float[]{1, 0, 0, 1};

		private StillState() { super(); }

		/**
		 * The processor runs synchronously here, so StillState can leave inside its own enter when
		 * everything is cached.
		 */
		public void enter()
		{
        	super.enter();

			if (null != mDebugMonitor)
			{
				mDebugMonitor.show(true);
			}

			processor.run();
		}

		/**
		 * Cancels a pending retry of the processor, hands the current index to the renderer, and
		 * records it as the last handled index.
		 */
		public void leave()
		{
        	super.leave();

			outerController().removeCallbacks(processor);

	    	if (null != mPageRenderer)
	    	{
	    		mPageRenderer.setCurrentPageIndex(
	    			mCurrentPageIndex,
	    			true,
	    			getAnimationType()
	    			);
	    	}

			showLoadingDialog(false, false, null);
			updateDebugMonitor();
			showProcessingMessage(false);
			mLastPageIndex = mCurrentPageIndex;
		}

		public float[] stateMarker()
		{
			return marker;
		}

		public String toString()
		{
			return getClass().getSimpleName() +
				" index:" + mCurrentPageIndex;
		}

		/**
		 * Lets the nested runnables post to the outer view.
		 */
		final ViewController outerController() { return ViewController.this; }
	}

	/**
	 * Live-view state for a page already loaded in GL mode: zoom, long press and selection go to
	 * the EPUB view, while drags that the renderer accepts switch to DragState.
	 */
	public class OperationalState extends SimpleState
	{
		private ZoomScaleFactor mZoomScaleFactor;
		/**
		 * A copy of the long press that caused the switch; enter replays it to the EPUB view on
		 * the next loop and then clears it.
		 */
		private MotionEvent mLongPressEvent;
		private ISearchFeature mSearchFeature;
		/**
		 * Decided at each ACTION_DOWN: true when selecting, zoomed or multi-touch, and while true
		 * every event goes to the EPUB view and the renderer is bypassed.
		 */
		private boolean isEpubViewPriorityMode = false;
		/**
		 * Set when onDown forwarded a down to the EPUB view, so the matching ACTION_UP is
		 * forwarded too.
		 */
		boolean bDownEvent = false;

		private float[] marker = new float[]{0.5f, 0.0f, 0.5f, 0.5f};

		private OperationalState()
		{
			super();
		}

		public void setZoomScaleFactor(ZoomScaleFactor scale)
		{
			mZoomScaleFactor = scale;
		}

		/**
		 * A null event is ignored and leaves the stored one as it was.
		 */
		public void setLongPressEvent(MotionEvent e)
		{
			if (null != e)
			{
				mLongPressEvent = MotionEvent.obtain(e);
			}
		}

		public void setSearchFeature(ISearchFeature feature)
		{
			mSearchFeature = feature;
		}

		/**
		 * Maps a normalized coordinate from -1 to 1 back to 0 to sz, the inverse of
		 * MyZoomScaleFactor.normalize; example: -0.5 on width 1200 gives 300.
		 */
		private float toDip(float pix, float sz)
		{
			return (pix + 1.0f) / 2.0f * sz;
		}

		public void enter()
		{
			super.enter();

	    	// A pending search takes over: the live view is shown, the search is initialized, and
	    	// control moves to SearchState.
	    	if (null != mSearchFeature)
		    {
		    	showBrowserView();
		    	mSearchFeature.callOnInitialized();
		    	mSearchState.setSearchFeature(mSearchFeature);

		    	mStateManager.setState(mSearchState);

		    	mSearchFeature = null;
		    }
		    else if (null != mEpubView)
		    {
		    	if (null != mLongPressEvent)
		    	{
		    		Logger2.d();

			    	ViewController.this.post(new Runnable()
			    	{
			    		public void run()
			    		{
				    		if (null != mEpubView)
				    		{
				    			if (null != mLongPressEvent)
				    			{
									mEpubView.dispatchTouchEvent(mLongPressEvent);
							        mLongPressEvent = null;
				    			}
				    		}
			    		}
			    	});
		    	}

		    	if (null != mZoomScaleFactor)
		    	{
		    		/**
		    		 * mZoomScaleFactorは、次のスケール変更アクションまで、残っているので、
		    		 * 非同期処理前に必ずコピーする必要がある
		    		 */
		    		final ZoomScaleFactor f = new ZoomScaleFactor(mZoomScaleFactor);

			    	ViewController.this.post(new Runnable()
			    	{
			    		public void run()
			    		{
			    			if (null != mEpubOverlayUxView)
			    			{
			    				if (null != mCurrentPageInfo)
			    				{
			    					mEpubOverlayUxView.setTapAreaList(mEpubPackage, mCurrentPageIndex, mCurrentPageInfo.getTapAreas());
			    				}
			    			}

			    			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			    			float diff = displayMetrics.density;

							// Pivot and last point are converted back to view units and scaled by
							// density before the EPUB view applies the zoom at the same scale the
							// renderer previewed.
							float px1 = toDip(f.getPivotX(), getWidth()) * diff;
							float py1 = toDip(f.getPivotY(), getHeight()) * diff;
							float px2 = toDip(f.getLastX(), getWidth()) * diff;
							float py2 = toDip(f.getLastY(), getHeight()) * diff;

							mEpubView.setPageScaleFactorEx(f.getScale(), px1, py1, px2, py2);

							if (null == mZoomScaleFactor)
							{
								Logger2.d();
							}

							// After 300 ms the live view replaces the renderer and the renderer's
							// zoom is cleared.
							ViewController.this.postDelayed(new Runnable()
							{
								public void run()
								{
									showBrowserView();

							        mZoomScaleFactor = null;

									if (null != mPageRenderer)
									{
										mPageRenderer.applyZoomScaleFactor(null, null);
									}
								}
							}, 300);
			    		}
			    	});
		    	}
		    	else
		    	{
		    		showBrowserView();

					if (null != mEpubOverlayUxView)
					{
						if (null != mCurrentPageInfo)
						{
							mEpubOverlayUxView.setTapAreaList(mEpubPackage, mCurrentPageIndex, mCurrentPageInfo.getTapAreas());
						}
					}
		    	}
		    }
		}

		/**
		 * Leaving resets zoom, captures the view's current image and clears selection, so the
		 * renderer image matches the page shown.
		 */
		public void leave()
		{
			super.leave();

			showAudioControllerViews(false);

			if (null != mEpubView)
			{
				mEpubView.resetZoom();
				mEpubView.captureOnTheFly();
				mEpubView.clearSelection();
			}
		}

		public void backwardPageRequest()
		{
			backwardPageRequestImpl();
		}

		public void forwardPageRequest()
		{
			forwardPageRequestImpl();
		}

		/**
		 * Outside priority mode, the touch position is given to the renderer as fractions of the
		 * view and the down is forwarded to the EPUB view.
		 */
		public boolean onDown(MotionEvent e)
		{
			if (!isEpubViewPriorityMode)
			{
				if (null != mPageRenderer)
				{
					mPageRenderer.down(e.getX() / getWidth(), e.getY() / getHeight());

				}

		    	if (null != mEpubView)
		    	{
					mEpubView.dispatchTouchEvent(e);
					bDownEvent = true;
		    	}
			}

			return true;
		}

		/**
		 * A drag accepted by the renderer switches to DragState and replays both events into it,
		 * then cancels the EPUB view's touch so it does not also scroll; returns false when the
		 * drag is not taken.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (null != mEpubView)
			{
				if (!isEpubViewPriorityMode && (null != e1) && (null != e2))
				{
					if (null != mPageRenderer && mPageRenderer.isReady())
					{
						if (mPageRenderer.isEffective(e1.getX() / getWidth(), e1.getY() / getHeight(), e2.getX() / getWidth(), e2.getY() / getHeight()))
						{
							mStateManager.setState(mDragState);

							MotionEvent me = MotionEvent.obtain(e1);

							mDragState.onTouchEvent(me);

			        		me = MotionEvent.obtain(e2);
							mDragState.onTouchEvent(me);

					        e2.setAction(MotionEvent.ACTION_CANCEL);
					        mEpubView.dispatchTouchEvent(e2); // キャンセルを伝える

							return true;
						}
					}
					else
					{
						Logger2.d();
					}
				}
			}

			return false;
		}

		/**
		 * Ignored while the selector was active. A tap area cancels the EPUB view's touch only in
		 * priority mode; otherwise outside priority mode the tap is cancelled in the view before
		 * tap-position handling.
		 */
		public boolean onSingleTap(MotionEvent e)
		{
			if ((null != mCurrentPageInfo) && !bSelectorActivated && (null != mEpubView))
			{
				IEpubTapArea area = ViewController.this.getTapArea(e, mCurrentPageInfo.getTapAreas(), mScaleCoordinates);

				if (null != area)
				{
					if (isEpubViewPriorityMode)
					{
						MotionEvent me = MotionEvent.obtain(e);

					    me.setAction(MotionEvent.ACTION_CANCEL);

					    mEpubView.dispatchTouchEvent(me);
					}

					area.onTap(e, ViewController.this);
				}
				else
				{
					if (!isEpubViewPriorityMode)
					{
				        e.setAction(MotionEvent.ACTION_CANCEL);
				        mEpubView.dispatchTouchEvent(e);
					}

					switch (evaluateTapPosition(e))
					{
					case kPREV:
						prevPage();
						break;

					case kNEXT:
						nextPage();
						break;

					default:
						overlayAreaTapped();
						break;
					}
				}
			}

			return true;
		}

		/**
		 * Same rules as RawState's double tap, except the EPUB view's touch is not cancelled
		 * first.
		 */
		public boolean onDoubleTap(MotionEvent e)
		{
			if (mReaderApplication.ignoreDoubleTap())
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					prevPage();
					break;

				case kNEXT:
					nextPage();
					break;

				default:
					overlayAreaTapped();
					break;
				}
			}
			else
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
					{
						prevPage();
					}
					else
					{
						if (null != mEpubView)
						{
							if (mEpubView.isZoomState())
							{
								Logger2.d();

								/**
								 * zoomがかかっているので、double-tapが来たらzoomを戻す。
								 */
								mEpubView.resetZoom();
							}
							else
							{
								Logger2.d();

								final float scale = 2.0f;
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								float diff = displayMetrics.density;
								float x = e.getX() * diff;
								float y = e.getY() * diff;
								mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
							}
						}
					}

					break;

				case kNEXT:
					if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
					{
						nextPage();
					}
					else
					{
						if (null != mEpubView)
						{
							if (mEpubView.isZoomState())
							{
								Logger2.d();

								/**
								 * zoomがかかっているので、double-tapが来たらzoomを戻す。
								 */
								mEpubView.resetZoom();

							}
							else
							{
								Logger2.d();

								final float scale = 2.0f;
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								float diff = displayMetrics.density;
								float x = e.getX() * diff;
								float y = e.getY() * diff;
								mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
							}
						}
					}

					break;

				default:
					if (null != mEpubView)
					{
						if (mEpubView.isZoomState())
						{
							Logger2.d();

							/**
							 * zoomがかかっているので、double-tapが来たらzoomを戻す。
							 */
							mEpubView.resetZoom();
						}
						else
						{
							Logger2.d();

							final float scale = 2.0f;
							DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
							float diff = displayMetrics.density;
							float x = e.getX() * diff;
							float y = e.getY() * diff;
							mEpubView.setPageScaleFactorEx(scale, x, y, x, y);
						}
					}

					break;
				}
			}

			return true;
		}

		/**
		 * Priority mode copies each event: the original goes to the EPUB view and the copy to the
		 * gesture handler.
		 */
		public boolean onTouchEvent(MotionEvent e)
		{
			if ((null != mEpubView))
			{
				showMagnifier(e);

				if (e.getAction() == MotionEvent.ACTION_DOWN)
				{
					isEpubViewPriorityMode =
						mEpubView.isSelectorActivated() ||
						mEpubView.isZoomState() ||
						e.getPointerCount() > 1;

					bSelectorActivated = mEpubView.isSelectorActivated();
				}

				if (isEpubViewPriorityMode)
				{
					MotionEvent me = MotionEvent.obtain(e);
					mEpubView.dispatchTouchEvent(e);
					mMotionEventHandler.onTouchEvent(me);
					return true;
				}

				// Outside priority mode the up is forwarded to the view only after onDown
				// forwarded the down, keeping the view's touch sequence balanced.
				if (e.getAction() == MotionEvent.ACTION_UP && bDownEvent)
				{
					MotionEvent me = MotionEvent.obtain(e);
					mEpubView.dispatchTouchEvent(e);

					mMotionEventHandler.onTouchEvent(me);

					bDownEvent = false;
				}
				else
				{
					mMotionEventHandler.onTouchEvent(e);
				}
			}

			return true;
		}

		public float[] stateMarker()
		{
			return marker;
		}
	}

	/**
	 * Resting GL state with the renderer on screen: it prefetches beyond the neighbours, starts
	 * drags, flings and turns through the renderer, and moves to OperationalState on zoom or long
	 * press.
	 */
	public class DormantState extends SimpleState
		implements IMotionEventHandler.IListener, ScaleGestureDetector.OnScaleGestureListener
	{
		/**
		 * Index at the previous visit, used to tell whether the reader moved forward or back; -1
		 * after EntryState.
		 */
		private int mPreviousPageIndex = -1;
		private boolean bForceGotoOperationalState = false;

		private float[] marker = new float[]{1, 1, 0, 1}; // 白ぽく、黄色

		public DormantState()
		{
			super();

	        // Field initializers run before this body, so the detector already exists here.
	        mScaleGestureDetector.setQuickScaleEnabled(false);
		}

		public void setForceGotoOperationalState()
		{
			bForceGotoOperationalState = true;
		}

		public void resetPreviousPageIndex()
		{
			mPreviousPageIndex = -1;
		}

		public float[] stateMarker()
		{
			return marker;
		}

		public void enter()
		{
        	super.enter();

			if (null != mEpubView)
			{
				if (null != mEpubOverlayUxView)
				{
					if (null != mCurrentPageInfo)
					{
						mEpubOverlayUxView.setTapAreaList(mEpubPackage, mCurrentPageIndex, mCurrentPageInfo.getTapAreas());
					}
				}

				showAnimationView(true);

				if (null != mEpubPackage)
				{
					int dir = mEpubPackage.getDirection();

					int fetchDirection = kFetchDirectionForward;

					// Example: previous 2 and current 1 with direction 0 fetch backward, with
					// direction 1 forward; the first visit after EntryState always fetches
					// forward.
					if (-1 != mPreviousPageIndex)
					{
						fetchDirection = kFetchDirectionUnsettled;

						if (mPreviousPageIndex > mCurrentPageIndex) // ex. 2 > 1
						{
		            		switch (dir)
		            		{
		            		case 0:
		            			fetchDirection = kFetchDirectionBackward;
		            			break;

		            		case 1:
		            			fetchDirection = kFetchDirectionForward;
		            			break;
		            		}
						}
						else // <=
						{
		            		switch (dir)
		            		{
		            		case 0:
		            			fetchDirection = kFetchDirectionForward;
		            			break;

		            		case 1:
		            			fetchDirection = kFetchDirectionBackward;
		            			break;
		            		}
						}
					}

					mPreviousPageIndex = mCurrentPageIndex;

					switch (fetchDirection)
					{
					default:
					case kFetchDirectionUnsettled:
						postProcess();
						break;

					case kFetchDirectionForward:
						if (null != mCurrentPageInfo && !mCurrentPageInfo.isLastPage())
						{
							int primeIndex = mEpubView.calcNextIndex(mCurrentPageIndex);
							int spareIndex = mEpubView.calcNextIndex(primeIndex);

							Logger2.d(primeIndex, spareIndex);

							IPageData pageData = mEpubView.getPageData(primeIndex);
							// Data is ready when the next page is valid and is the last page, or
							// the page after it is already cached; otherwise that page is loaded
							// before postProcess.
							boolean good = (null != pageData && pageData.isValid() && pageData.getPageInfo().isLastPage()) || (null != mEpubView.getPageData(spareIndex));
							if (good) // 既に準備されている場合
							{
								postProcess();
							}
							else
							{
								mEpubView.moveTo(spareIndex, true, new IEpubView2.IPageChangedCallback()
								{
									public void onCompleted(IEpubPageInfo info, boolean timeOut)
									{
										updateDebugMonitor();

										postProcess();
									}
								});
							}
						}
						else
						{
							postProcess();
						}
						break;

					case kFetchDirectionBackward:
						if (null != mCurrentPageInfo && !mCurrentPageInfo.isFirstPage())
						{
							int primeIndex = mEpubView.calcPrevIndex(mCurrentPageIndex);
							int spareIndex = mEpubView.calcPrevIndex(primeIndex);

							Logger2.d(spareIndex, primeIndex);

							IPageData pageData = mEpubView.getPageData(primeIndex);
							boolean good = (null != pageData && pageData.isValid() && pageData.getPageInfo().isFirstPage()) || (null != mEpubView.getPageData(spareIndex));

							if (good) // 既に準備されている場合
							{
								postProcess();
							}
							else
							{
								mEpubView.moveTo(spareIndex, true, new IEpubView2.IPageChangedCallback()
								{
									public void onCompleted(IEpubPageInfo info, boolean timeOut)
									{
										updateDebugMonitor();

										postProcess();
									}
								});
							}
						}
						else
						{
							postProcess();
						}
						break;
					}
				}
			}
		}

		/**
		 * Only a forced visit moves on, to ResetLocationState and then OperationalState; the flag
		 * is cleared so later visits stay here.
		 */
		private void postProcess()
		{
			if (bForceGotoOperationalState)
			{
				Logger2.d();

				mStateManager.setState(mResetLocationState);

				bForceGotoOperationalState = false;
			}
		}

		public void leave()
		{
        	super.leave();
			updateDebugMonitor();
			showAudioControllerViews(false);
		}

		public void backwardPageRequest()
		{
			backwardPageRequestImpl();
		}

		public void forwardPageRequest()
		{
			forwardPageRequestImpl();
		}

		private final ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(ViewController.this.getContext(), this);
		/**
		 * Reused for every pinch and double tap; OperationalState copies it before using it later.
		 */
		private MyZoomScaleFactor mZoomScaleFactor = new MyZoomScaleFactor();
		/**
		 * True between the first onScale and onScaleEnd, so a long press reported during a pinch
		 * is ignored.
		 */
		private boolean bInScale = false;

		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			showAudioControllerViews(false);

			mZoomScaleFactor.init(detector, getWidth(), getHeight());

	    	if (null != mPageRenderer)
	    	{
	    		mPageRenderer.onScaleBegin(mZoomScaleFactor);
	    	}

	    	if (null != mEpubOverlayUxView)
	    	{
				mEpubOverlayUxView.onScaleBegin(mZoomScaleFactor);
	    	}

			return true;
		}

		public boolean onScale(ScaleGestureDetector detector)
		{
			bInScale = true;

			mZoomScaleFactor.apply(detector, getWidth(), getHeight());

	    	if (null != mPageRenderer)
	    	{
	    		mPageRenderer.onScale(mZoomScaleFactor);
	    	}

	    	if (null != mEpubOverlayUxView)
	    	{
				mEpubOverlayUxView.onScale(mZoomScaleFactor);
	    	}

			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector)
		{
	    	if (null != mPageRenderer)
	    	{
	    		mPageRenderer.onScaleEnd(mZoomScaleFactor);
	    	}

	    	if (null != mEpubOverlayUxView)
	    	{
				mEpubOverlayUxView.onScaleEnd(mZoomScaleFactor);
	    	}

			// Only a pinch that ends zoomed in moves to OperationalState; at scale 1 the state
			// stays dormant.
			if (1.0 < mZoomScaleFactor.getScale())
			{
				mOperationalState.setZoomScaleFactor(mZoomScaleFactor);
				mStateManager.setState(mOperationalState);
			}

			bInScale = false;
		}

		public boolean onTouchEvent(MotionEvent e)
		{
			if (null != mEpubView)
			{
				showMagnifier(e);

				if (e.getAction() == MotionEvent.ACTION_DOWN)
				{
					bSelectorActivated = mEpubView.isSelectorActivated();
				}

				// Single-pointer events go to the gesture handler; multi-pointer events go to the
				// scale detector.
				if (e.getPointerCount() == 1)
				{
					return mMotionEventHandler.onTouchEvent(e);
				}

				return mScaleGestureDetector.onTouchEvent(e);
			}

			return true;
		}

		/**
		 * Hands a copy of the long press to OperationalState, which replays it to the EPUB view.
		 */
		public void onLongPress(MotionEvent e)
		{
			/**
			 * onLongPressがscaleGestureDetectorから取得されることがある
			 */
			if (!bInScale)
			{
				mOperationalState.setLongPressEvent(e);
				mStateManager.setState(mOperationalState);
			}
		}

		public boolean onLongPressUp(MotionEvent e1, MotionEvent e2) { return false; }

		public boolean onDown(MotionEvent e)
		{
			if (null != mPageRenderer)
			{
				mPageRenderer.down(e.getX() / getWidth(), e.getY() / getHeight());
			}

			return true;
		}

		/**
		 * A ready renderer animates the fling and AutoState finishes the turn; otherwise the fling
		 * is consumed with no effect.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (null != mPageRenderer)
			{
				if (!mPageRenderer.isReady())
				{
					return true;
				}

				mPageRenderer.fling(e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY);
				mStateManager.setState(mAutoState);
			}

			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (e2.getPointerCount() == 1)
			{
				if (null != mPageRenderer && mPageRenderer.isReady())
				{
					if (mPageRenderer.isEffective(e1.getX() / getWidth(), e1.getY() / getHeight(), e2.getX() / getWidth(), e2.getY() / getHeight()))
					{
						mStateManager.setState(mDragState);

						MotionEvent me;

						me = MotionEvent.obtain(e1);

						// keep the start point within 5px of the current point
						float dx = e1.getX() - e2.getX();
						if (dx > 5.0f)
						{
							dx = 5.0f;
						}
						else if (dx < -5.0f)
						{
							dx = -5.0f;
						}

						// Example: start x 100 and current x 60 give 40, clamped to 5, so the drag
						// starts at x 65 on the start row.
						me.setLocation(e2.getX() + dx, e1.getY());

						mDragState.onTouchEvent(me);

		        		me = MotionEvent.obtain(e2);
						mDragState.onTouchEvent(me);

						return true;
					}
				}
				else
				{
					Logger2.d();
				}
			}

			return false;
		}

		public boolean onScrollUp(MotionEvent e1, MotionEvent e2)
		{
			return false;
		}

		public boolean onSingleTap(MotionEvent e)
		{
			if (null != mCurrentPageInfo)
			{
				// No scale coordinates are passed because the page is not zoomed in this state.
				IEpubTapArea area = ViewController.this.getTapArea(e, mCurrentPageInfo.getTapAreas(), null);

				if (null != area)
				{
					area.onTap(e, ViewController.this);
				}
				else
				{
					switch (evaluateTapPosition(e))
					{
					case kPREV:
						prevPage();
						break;

					case kNEXT:
						nextPage();
						break;

					default:
						overlayAreaTapped();
						break;
					}
				}
			}

			return true;
		}

		public boolean onDoubleTap(MotionEvent e)
		{
			if (mReaderApplication.ignoreDoubleTap())
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					prevPage();
					break;

				case kNEXT:
					nextPage();
					break;

				default:
					overlayAreaTapped();
					break;
				}
			}
			else
			{
				switch (evaluateTapPosition(e))
				{
				case kPREV:
					if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
					{
						prevPage();
					}
					else
					{
						// The renderer previews a 2x zoom at the tap and, when done,
						// OperationalState applies it to the live view.
						mZoomScaleFactor.initByDoubleTap(e, getWidth(), getHeight());

						if (null != mPageRenderer)
						{
							mPageRenderer.applyZoomScaleFactor(mZoomScaleFactor, new IPageRenderer.IScaleLambda()
							{
								public void onCompleted(ZoomScaleFactor factor)
								{
									mOperationalState.setZoomScaleFactor(factor);
									mStateManager.setState(mOperationalState);
								}
							});
						}
					}
					break;

				case kNEXT:
					if (mReaderApplication.ignoreDoubleTapInPageTurnArea())
					{
						nextPage();
					}
					else
					{
						mZoomScaleFactor.initByDoubleTap(e, getWidth(), getHeight());

						if (null != mPageRenderer)
						{
							mPageRenderer.applyZoomScaleFactor(mZoomScaleFactor, new IPageRenderer.IScaleLambda()
							{
								public void onCompleted(ZoomScaleFactor factor)
								{
									mOperationalState.setZoomScaleFactor(factor);
									mStateManager.setState(mOperationalState);
								}
							});
						}
					}
					break;

				default:
					mZoomScaleFactor.initByDoubleTap(e, getWidth(), getHeight());

					if (null != mPageRenderer)
					{
						mPageRenderer.applyZoomScaleFactor(mZoomScaleFactor, new IPageRenderer.IScaleLambda()
						{
							public void onCompleted(ZoomScaleFactor factor)
							{
								mOperationalState.setZoomScaleFactor(factor);
								mStateManager.setState(mOperationalState);
							}
						});
					}
					break;
				}
			}

			return true;
		}
	}

	/**
	 * Loads the package into the EPUB view and chooses the path by the GL setting: without GL it
	 * enters RawState with the first page; with GL it forces the reload path on to
	 * OperationalState.
	 */
	public class LoadingState extends SimpleState
	{
		private String mCfi;

		private LoadingState() { super(); }

		public void setParameter(String cfi)
		{
			mCfi = cfi;
		}

		public void enter()
		{
			super.enter();

			showAnimationView(false);

			if (null != mEpubView)
			{
				if (mEpubPackage.getSetting().useGL())
				{
					mEpubView.setPageManagement(true);
				}
				else
				{
					mEpubView.setPageManagement(false);
				}

				mEpubView.load(
					mEpubPackage,
					mCfi,
					new IEpubView2.IPageChangedCallback()
					{
						public void onCompleted(IEpubPageInfo info, boolean b)
						{
							if (!mEpubPackage.getSetting().useGL())
							{
								mRawState.setCurrentPageInfo(info);
								mStateManager.setState(mRawState);
							}
							else
							{
								mDormantState.setForceGotoOperationalState();
								ViewController.this.setCurrentPageIndex(info.getStartIndex());
							}
						}
					}
					);
			}
		}

		public void leave()
		{
			super.leave();
		}
	}

	/**
	 * Holds the page steady while settings change: resets zoom, moves the EPUB view to the current
	 * index if needed, then calls the UX's onReady.
	 */
	public class SettingState extends SimpleState
	{
		private ISettingsUX mUX;

		private SettingState() { super(); }

		public void setCallback(ISettingsUX ux)
		{
			mUX = ux;
		}

		private void completePreparation()
		{
			if (null != mUX)
			{
				ViewController.this.post(new Runnable()
				{
					public void run()
					{
						mUX.onReady(ViewController.this);
					}
				});
			}

			if (null != mDebugMonitor)
			{
				ViewController.this.post(new Runnable()
				{
					public void run()
					{
						mDebugMonitor.invalidate();
					}
				});
			}

			showBrowserView();
		}

		public void enter()
		{
			super.enter();

			if (null != mEpubView)
			{
				if (mEpubView.isZoomState())
				{
					mEpubView.resetZoom();
				}

				// A missing page or an index of -1 is a broken precondition and throws, because
				// beginSettings only proceeds with a current page.
				if (null == mEpubView.getCurrentPageInfo())
				{
					throw new RuntimeException("missing current page info at SettingState.enter");
				}

				if (-1 == mCurrentPageIndex)
				{
					Logger2.d();
					throw new RuntimeException("currentPageIndex == -1 at SettingState.enter");
				}

				if (mEpubView.getCurrentPageInfo().getStartIndex() != mCurrentPageIndex)
				{
				    showAnimationView(true);
				    mEpubView.moveTo(mCurrentPageIndex, false, new IEpubView2.IPageChangedCallback()
					{
						public void onCompleted(IEpubPageInfo info, boolean timeOut)
						{
							completePreparation();
						}
					});
				}
				else
				{
					completePreparation();
				}
			}
		}

		public void leave()
		{
			super.leave();
		}
	}

	/**
	 * Waits for the EPUB view to re-lay out after settings, then reloads through EntryState; tells
	 * the UX it completed on leaving.
	 */
	public class SettingFinalizeState extends SimpleState
	{
		private final boolean bWaitingFixedSec = true;
		/**
		 * Waits 4 seconds, then checks the preload range and retries after another second plus 4
		 * seconds, so checks happen at 4, 9, 14 seconds and so on.
		 */
		private Runnable proc = new Runnable()
		{
			public void run()
			{

				outerController().postDelayed(new Runnable()
				{
					public void run()
					{
						/**
						 * UIスレッドで呼ぶので、スケジューリングのタイミングをずらして実行。
						 */
						if (null != mEpubView)
						{
							if (checkUpdatePreloadRange())
							{
								mEpubView.setPageManagement(true);

								if (null == mEpubView.getCurrentPageInfo())
								{
									throw new RuntimeException("invalid state (should never come this branch)");
								}

								mCurrentPageIndex = mEpubView.getCurrentPageInfo().getStartIndex();

								mStateManager.setState(mEntryState);
							}
							else
							{
								outerController().postDelayed(proc, 1000);
							}
						}
					}
				}, bWaitingFixedSec ? 4000 : 1000); // ms
			}
		};
		private int mRequestCounts;
		private ISettingsUX mUX;

		private SettingFinalizeState() { super(); }

		final ViewController outerController() { return ViewController.this; }

		public void setRequestCounts(int counts)
		{
			mRequestCounts = counts;
		}

		public void setCallback(ISettingsUX ux)
		{
			mUX = ux;
		}

		public void enter()
		{
			super.enter();

			// Without GL control returns to RawState; with GL and no settings applied it goes
			// straight to OperationalState; otherwise the page data provider and markers are reset
			// and the wait begins.
			if (mEpubPackage.getSetting().useGL())
			{
				if (mRequestCounts > 0)
				{
					if(null != mEpubView) {
						mEpubView.resetPageDataProvider();
					}

					mLastPageIndex = -1;
					mLastSpineIdRef = null;

					proc.run();
				}
				else
				{
					mStateManager.setState(mOperationalState);
				}
			}
			else
			{
				mStateManager.setState(mRawState);
			}
		}

		public void leave()
		{
			super.leave();

			if (null != mUX)
			{
				mUX.onCompleted();
			}

			// With GL and at least one request, a loading dialog with the view's image covers the
			// reload that follows; the count is then reset for the next session.
			if (mRequestCounts > 0)
			{
				if (mEpubPackage.getSetting().useGL())
				{
					if (null != mEpubView)
					{
						showLoadingDialog(true, true, mEpubView.getBitmap());
					}
				}
			}

			mRequestCounts = 0;
		}
	}

	/**
	 * Follows the finger with the renderer's page curl; releasing, flinging or tapping hands the
	 * turn to AutoState.
	 */
	public class DragState extends SimpleState
	{
		private float[] marker = new float[]{0, 1, 0, 1};

		public void enter()
		{
        	super.enter();

	    	if (null != mPageRenderer)
	    	{
	    		mPageRenderer.setCurrentPageIndex(
	    			mCurrentPageIndex,
	    			true,
	    			getAnimationType()
	    			);
	    	}

			showAudioControllerViews(false);

			showAnimationView(false);
		}

		public void leave()
		{
        	super.leave();
		}

		public boolean onDown(MotionEvent e)
		{
			if (null != mPageRenderer && mPageRenderer.isReady())
			{
				mPageRenderer.down(e.getX() / getWidth(), e.getY() / getHeight());
			}

			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (null != mPageRenderer && mPageRenderer.isReady())
			{
				mPageRenderer.fling(e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY);
				mStateManager.setState(mAutoState);
			}

			return true;
		}

		/**
		 * Only single-pointer scrolls are passed, as fractions of the view size, and only when the
		 * renderer is ready.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (null != mPageRenderer)
			{
				if (!mPageRenderer.isReady())
				{
					return false;
				}

				if (e2.getPointerCount() == 1)
				{
					mPageRenderer.scroll(e1.getX() / getWidth(), e1.getY() / getHeight(), e2.getX() / getWidth(), e2.getY() / getHeight());
					return true;
				}
			}

			return false;
		}

		public boolean onScrollUp(MotionEvent e1, MotionEvent e2)
		{
			if (null != mPageRenderer && mPageRenderer.isReady())
			{
				mStateManager.setState(mAutoState);
			}

			return true;
		}

		public boolean onSingleTap(MotionEvent e)
		{
			if (null != mPageRenderer && mPageRenderer.isReady())
			{
				Logger2.d();

				mStateManager.setState(mAutoState);
			}

			return true;
		}

		public float[] stateMarker()
		{
			return marker;
		}

		private DragState() { super(); }
	}

	/**
	 * Lets the renderer finish a turn, updates the index according to the outcome, reports it, and
	 * reloads around the new index in StillState.
	 */
	public class AutoState extends SimpleState
	{
		private final IPageRenderer.IAnimationListener mAnimationListener = new IPageRenderer.IAnimationListener()
		{
			public void onCompleted(final IPageRenderer.IOperation operation)
			{
				Logger2.d();

				// Runs on the view's handler because the renderer may call back from another
				// thread; direction 1 moves to the next index and 2 to the previous, and only when
				// attitude is 1.
				ViewController.this.getHandler().post(new Runnable()
				{
					public void run()
					{
						Logger2.d();

						// attitude 1: the page turn has been completed
						if (operation.attitude() == 1)
						{
							switch (operation.direction())
							{
							case 1:
								if (null != mEpubView)
								{
									mCurrentPageIndex = mEpubView.calcNextIndex(mCurrentPageIndex);
								}
								break;

							case 2:
								if (null != mEpubView)
								{
									mCurrentPageIndex = mEpubView.calcPrevIndex(mCurrentPageIndex);
								}
								break;
							}
						}

						if (null != mVcCallback)
						{
							mVcCallback.onPageTurnCompleted(attitudeToPageTurnResult(operation.attitude()));
						}

						Logger2.d();

						mStateManager.setState(mStillState);
					}
				});
			}
		};

		private float[] marker = new float[]{0, 0, 1, 1};

		private AutoState() { super(); }

		public void enter()
		{
        	super.enter();

        	if (null != mPageRenderer)
        	{
    			Logger2.d();

        		mPageRenderer.executeAnimation(mAnimationListener);
        	}

			showAnimationView(false);
		}

		public void leave()
		{
        	super.leave();

			updateDebugMonitor();
		}

		public float[] stateMarker()
		{
			return marker;
		}
	}

	/**
	 * Shows a loading dialog, optionally with the current page image, runs the pending jump, and
	 * on success reloads around the landing index; a missing jump or a failure goes to EntryState.
	 */
	public class JumpState extends SimpleState
	{
		private String mFromPos;

		private float[] marker = new float[]{0.5f, 0.5f, 0.0f, 1};
		private Paint mPaint = new Paint();

		private IEpubView2.IPageChangedCallback mPageChangedCallback = new IEpubView2.IPageChangedCallback()
		{
			public void onCompleted(final IEpubPageInfo info, boolean timeOut)
			{
				Logger2.d((0 == info.getErrorCode()) ? "success" : "fail", timeOut ? "time-out" : "in time");

				/**
				 * 成功の場合は、UXステートに遷移して、
				 * 失敗の場合は、ENTRYにぬける
				 */
				if (0 == info.getErrorCode())
				{
					// History is pushed only when a from-position was given and the landing
					// position differs from it.
					if (null != mFromPos)
					{
						String targetPositionCfi = calcCurrentReadingPositionCfi(info);

						if (null != targetPositionCfi && !targetPositionCfi.equalsIgnoreCase(mFromPos))
						{
							mHistoryManager.push(mFromPos);
						}
					}

					mDormantState.setForceGotoOperationalState();
					ViewController.this.setCurrentPageIndex(info.getStartIndex());
				}
				else
				{
					mStateManager.setState(mEntryState);
				}
			}
		};

		public void enter()
		{
			super.enter();

			Bitmap bitmap = null;
			boolean usejumpEffect = false;

			if (bJumpEffect)
			{
				if (null != mEpubView)
				{
		    		IPageData pageData = mEpubView.getPageData(mCurrentPageIndex);
		    		if (null != pageData)
		    		{
	    				Bitmap source = pageData.getImageData();
			    		if (null != source)
			    		{
			    			bitmap = Bitmap.createBitmap(source);
			    			usejumpEffect = true;
			    		}
		    		}
				}
			}

			showLoadingDialog(true, usejumpEffect, bitmap);

			// The pending jump is taken and cleared before it runs, so a jump queued during
			// execution is seen later by StillState.
			IJumpOperation op = mLastJumpRequest;

			mLastJumpRequest = null;

			mLastPageIndex = -1;
			mLastSpineIdRef = null;

			mFromPos = null;
			if (null != op)
			{
				mFromPos = op.getFromPos();
				op.execute(mPageChangedCallback);
			}
			else
			{
				mStateManager.setState(mEntryState);
			}
		}

		public float[] stateMarker()
		{
			return marker;
		}

		private JumpState() { super(); }
	}

	/**
	 * Search is initialized with a fresh page data provider; without a feature or EPUB view it
	 * falls back to EntryState, and leaving tells the feature it was terminated.
	 */
	public class SearchState extends SimpleState
	{
		private ISearchFeature mSearchFeature;
		private final float[] marker = new float []{1, 0.39f, 0.28f, 1};

		public void enter()
		{
	    	super.enter();

	    	if ((null != mSearchFeature) && (null != mEpubView))
	    	{
	    		mEpubView.resetPageDataProvider();
	    		mSearchFeature.callOnInitialized();
	    	}
	    	else
	    	{
	    		mStateManager.setState(mEntryState);
	    	}
	    }

		public void leave()
		{
			super.leave();

			if (null != mSearchFeature)
			{
				mSearchFeature.callOnTerminated();
				mSearchFeature = null;
			}
		}

		public float[] stateMarker()
		{
			return marker;
		}

		public void setSearchFeature(ISearchFeature feature)
		{
			mSearchFeature = feature;
		}

		private SearchState() { super(); }
	}

	/**
	 * Blocks touches while the EPUB view moves to the current index, then passes stored zoom, long
	 * press and search to OperationalState and enters it.
	 */
	public class ResetLocationState extends SimpleState
	{
		private MotionEvent mLongPressEvent;
		private ISearchFeature mSearchFeature;
		private ZoomScaleFactor mZoomScaleFactor;

		private final IEpubView2.IPageChangedCallback mCallback = new IEpubView2.IPageChangedCallback()
		{
			public void onCompleted(IEpubPageInfo pageInfo, boolean timeOut)
			{
				Logger2.d(mCurrentPageIndex);

				OperationalState os = mOperationalState;

				// OperationalState takes its own copies, so the long press kept here is recycled
				// and all stored values are cleared for the next visit.
				mOperationalState.setZoomScaleFactor(mZoomScaleFactor);
				mOperationalState.setLongPressEvent(mLongPressEvent);
				mOperationalState.setSearchFeature(mSearchFeature);

				if (null != mLongPressEvent)
				{
					mLongPressEvent.recycle();
					mLongPressEvent = null;
				}

				mSearchFeature = null;
				mZoomScaleFactor = null;

				mStateManager.setState(os);
			}
		};

		private float[] marker = new float[]{1, 0, 1, 1};

		private ResetLocationState() { super(); }

		public boolean onTouchEvent(MotionEvent e)
		{
			return true;
		}

		public void enter()
		{
	    	super.enter();

	    	if (null != mEpubView)
	    	{
	    		showProcessingMessage(true);

	    		mEpubView.moveTo(mCurrentPageIndex, false, mCallback);
	    	}
	    }

		public void leave()
		{
	    	super.leave();

	    	showProcessingMessage(false);
	    	updateDebugMonitor();
	    }

		public float[] stateMarker()
		{
			return marker;
		}

		/**
		 * Copies into an instance owned by this state, so later changes to the caller's factor do
		 * not affect it.
		 */
		public void setZoomScaleFactor(ZoomScaleFactor scale)
		{
			if (null == mZoomScaleFactor)
			{
				mZoomScaleFactor = new ZoomScaleFactor();
			}

			mZoomScaleFactor.set(scale);
		}

		public void setLongPressEvent(MotionEvent e)
		{
			mLongPressEvent = MotionEvent.obtain(e);
		}

		public void setSearchFeature(ISearchFeature feature)
		{
			mSearchFeature = feature;
		}
	}

	/**
	 * Input is held behind a loading dialog while a highlight updates; ResetLocationState follows
	 * when the update finishes.
	 */
	public class UserInputLockState extends SimpleState
	{
		private final float[] marker = new float []{0.2f, 0.2f, 0.2f, 1};

		public void enter()
		{
	    	super.enter();

	    	showLoadingDialog(true, false, null);
	    }

		public void leave()
		{
			super.leave();

	    	showLoadingDialog(false, false, null);
		}

		public float[] stateMarker()
		{
			return marker;
		}

		private UserInputLockState() { super(); }
	}

	public static class ViewControllerStateManager extends StateMachine
	{
		private ViewControllerStateManager() {}

		public void init(IViewControllerState entry)
		{
			super.init(entry);
		}

		/**
		 * Every transition goes through here and is logged with the target state's name.
		 */
		public void setState(IViewControllerState s)
		{
			Logger2.d(s.toString());

			super.setState(s);

			applySetState();
		}

		@Override
		public IViewControllerState getCurrentState()
		{
			return (IViewControllerState)super.getCurrentState();
		}
	}

	// --------------------------------------------------------------------------------

	public static class ScaleCoordinates implements IScaleCoordinates
	{
		/**
		 * Defaults to no offset and scale 1, which getTapArea treats as unzoomed.
		 */
		float mOffsetX;
		float mOffsetY;
		float mScaleFactor;

		public ScaleCoordinates()
		{
			mOffsetX = 0;
			mOffsetY = 0;
			mScaleFactor = 1;
		}

		// IScaleCoordinates
	    public float offsetX() { return mOffsetX; }
	    public float offsetY() { return mOffsetY; }
	    public float scaleFactor() { return mScaleFactor; }
	}

	/**
	 * Keeps pinch and double-tap zoom in coordinates from -1 to 1 across the view, with pinch
	 * scale held between 1 and 4.
	 */
	public static class MyZoomScaleFactor extends ZoomScaleFactor
	{
		final float kScaleMin = 1.0f;
		final float kScaleMax = 4.0f;

		private MyZoomScaleFactor() {}

		/**
		 * Example: focus 300 on width 1200 gives -0.5; the centre gives 0.
		 */
		private float normalize(float v, float l)
		{
			return v * 2.0f / l - 1.0f;
		}

		public void init(ScaleGestureDetector d, int w, int h)
		{
			/**
			 * onScaleBegin()で呼ばれる。
			 */
			setScale(1.0f);
			setPivotX(normalize(d.getFocusX(), w));
			setPivotY(normalize(d.getFocusY(), h));
			setLastX(getPivotX());
			setLastY(getPivotY());
		}

		/**
		 * Multiplies the current scale by the detector's step and clamps it; example: 3.5 times
		 * 1.3 gives 4.55, clamped to 4.
		 */
		public void apply(ScaleGestureDetector d, int w, int h)
		{
			/**
			 * onScale()で呼ばれる。
			 */

		    float scale = getScale();

		    scale = d.getScaleFactor() * scale;

		    if (scale < kScaleMin)
		    {
		    	scale = kScaleMin;
		    }

		    if (scale > kScaleMax)
		    {
		    	scale = kScaleMax;
		    }

		    setScale(scale);
		    setLastX(normalize(d.getFocusX(), w));
		    setLastY(normalize(d.getFocusY(), h));
		}

		/**
		 * A double tap always zooms to 2 around the tap point, with pivot and last point equal.
		 */
		public void initByDoubleTap(MotionEvent e, int w, int h)
		{
			setScale(2.0f);
			setPivotX(normalize(e.getX(), w));
			setPivotY(normalize(e.getY(), h));
			setLastX(getPivotX());
			setLastY(getPivotY());
		}
	}
}
