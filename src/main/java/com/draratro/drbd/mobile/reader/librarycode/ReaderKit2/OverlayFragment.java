/*
 * Runs the reader's overlay UI: page counters, bookmark toggles for one or two visible pages, a
 * page seeker, and a thumbnail grid of pages for jumping. The host activity supplies the page info
 * and the reader engine that the overlay reads from and sends jumps and bookmark changes to. The
 * grid's adapter starts one background thumbnail load per bound item and records it in a static
 * map keyed by page number. A scroll listener then cancels entries outside the visible range plus
 * a preload margin. onViewCreated must run before onResume, because it finds the views and picks
 * the webtoon or normal seeker that later updates write to.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.EpubBookmark;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import app.resources.DebugLogger;
import app.resources.DimenResourceIds;
import app.resources.IntResourceIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.LargeScreenHelper;
import app.library.ScanState;
import app.library.ThumbnailCache;

public class OverlayFragment
extends Fragment
implements View.OnTouchListener, View.OnKeyListener {
	/**
	 * Renders one page thumbnail off the main thread and shows it only if the target ImageView
	 * still carries the same page-number tag. The activity and holder are held weakly, so a
	 * pending task does not keep them reachable after the screen or row goes away.
	 */
	public static class ThumbnailImageLoaderTask
	extends AsyncTask<Void, Void, Bitmap> {
		public WeakReference<ReaderKitActivity> activityRef;
		public WeakReference<ThumbnailListAdapter.ViewHolder> holderRef;
		public final float imageScale;
		public final int pageNumber;

		/**
		 * The tag set here is what onPostExecute compares against. A recycled holder that is
		 * rebound to another page gets a new tag, so the older result is dropped instead of
		 * overwriting the new page. With no ImageView, the task is cancelled and is neither tagged
		 * nor registered in thumbnailTasks.
		 */
		public ThumbnailImageLoaderTask(ThumbnailListAdapter.ViewHolder holder, ReaderKitActivity activity,
				int pageNumber, float imageScale) {
			ImageView imgThumbnail = holder.thumbnailImage;
			this.pageNumber = pageNumber;
			this.imageScale = imageScale;
			if (imgThumbnail == null) {
				this.cancel(true);
				return;
			}

			this.activityRef = new WeakReference<ReaderKitActivity>(activity);
			this.holderRef = new WeakReference<ThumbnailListAdapter.ViewHolder>(holder);
			imgThumbnail.setTag(Integer.valueOf(pageNumber));

			// Registering under the page number lets the scroll listener find and cancel the task.
			// A later bind for the same page replaces the entry, because put overwrites.
			thumbnailTasks.put(Integer.valueOf(pageNumber), this);
		}

		@Override
		public final Bitmap doInBackground(Void... voids) {
			ReaderKitActivity activity = (ReaderKitActivity)this.activityRef.get();
			if (activity != null) {
				return activity.getPageThumbnail(this.pageNumber, this.imageScale);
			} else {
				return null;
			}
		}

		@Override
		public final void onPostExecute(Bitmap result) {
			// A cancelled task still removes its map entry, but passes a null bitmap. The tag
			// check below then decides whether the view is cleared or left alone.
			if (this.isCancelled()) {
				result = null;
			}
			thumbnailTasks.remove(Integer.valueOf(this.pageNumber));
			ThumbnailListAdapter.ViewHolder holder = (ThumbnailListAdapter.ViewHolder)this.holderRef.get();
			if (holder != null) {
				ImageView imgThumbnail = holder.thumbnailImage;
				if (imgThumbnail != null) {
					Object pageNumber = imgThumbnail.getTag();
					if (pageNumber instanceof Integer) {
						if (((Integer)pageNumber).equals(Integer.valueOf(this.pageNumber))) {
							imgThumbnail.setImageBitmap(result);
						}
					}
				}
			}
		}

		@Override
		public final void onPreExecute() {
			super.onPreExecute();
		}
	}

	public static interface ThumbnailItemClickListener {
		public void onItemClick(ScanState item);
	}

	/**
	 * Feeds the thumbnail grid from the shared ThumbnailCache item list. Each item's count is its
	 * page number and its enabled flag is its bookmark state.
	 */
	public class ThumbnailListAdapter
	extends RecyclerView.Adapter<ThumbnailListAdapter.ViewHolder> {
		public ThumbnailItemClickListener clickListener;
		public final boolean isGridMode;
		public final ArrayList<ScanState> items;
		public final LayoutInflater layoutInflater;
		public int thumbnailWidth;

		/**
		 * Must be built after the recycler has its GridLayoutManager, since the cast below reads
		 * the span count. For example, a screen 1080 px wide with 3 spans gives a thumbnailWidth
		 * of 360. setThumbGridSettings passes isReversePageDirection as the mode flag, so the flag
		 * decides which side's bookmark toggle shows.
		 */
		public ThumbnailListAdapter(Context context, boolean isLandscapeMode) {
			this.isGridMode = isLandscapeMode;
			this.items = (ArrayList<ScanState>) ThumbnailCache.getInstance().items;
			this.layoutInflater = LayoutInflater.from((Context)context);
			WindowManager windowManager = (WindowManager)context.getSystemService("window");
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				this.thumbnailWidth = point.x / ((GridLayoutManager)OverlayFragment.this.thumbnailRecyclerView.getLayoutManager()).getSpanCount();
			}
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder vh, @SuppressLint(value={"RecyclerView"}) int position) {
			ScanState scanState = this.items.get(position);
			int pageNumber = scanState.count;
			boolean bookmarked = scanState.enabled;
			TextView tvPageNumber = vh.pageNumberText;
			ToggleButton toggleButtonRight = vh.bookmarkRightToggle;
			ToggleButton toggleButtonLeft = vh.bookmarkLeftToggle;
			tvPageNumber.setText(pageNumber + "");
			// The image is cleared first so a recycled row does not show the previous page while
			// the new load runs.
			vh.thumbnailImage.setImageDrawable(null);
			ThumbnailImageLoaderTask task = new ThumbnailImageLoaderTask(
					vh, OverlayFragment.this.readerActivity, pageNumber, OverlayFragment.this.imageScale);

			// While the shared pool's queue holds fewer than 120 waiting tasks, thumbnails load in
			// parallel. Beyond that, new loads fall back to the serial executor, one at a time.
			if (((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size() < 120) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
			}
			// The listener captures the bind-time position, which is why the lint warning on the
			// parameter is suppressed. The item is looked up only when the click happens.
			vh.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ThumbnailListAdapter.this.clickListener != null) {
						ThumbnailListAdapter.this.clickListener.onItemClick(ThumbnailListAdapter.this.items.get(position));
					}
				}
			});
			// The grid-mode flag picks the left toggle, otherwise the right. Exactly one of the
			// two stays visible and shows the item's bookmark state.
			if (this.isGridMode) {
				toggleButtonLeft.setChecked(bookmarked);
				toggleButtonLeft.setVisibility(View.VISIBLE);
				toggleButtonRight.setVisibility(View.GONE);
			} else {
				toggleButtonRight.setChecked(bookmarked);
				toggleButtonRight.setVisibility(View.VISIBLE);
				toggleButtonLeft.setVisibility(View.GONE);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = layoutInflater.inflate(
					LayoutIds.thumbnial_item_layout, parent, false);
			GridLayoutManager.LayoutParams layoutParams =
					(GridLayoutManager.LayoutParams) view.getLayoutParams();
			// Keeps a portrait aspect from the column width. For example, width 360 gives a height
			// of (int)(360 / 0.67) = 537 and a width of 345, leaving 15 px as a gap between
			// columns.
			layoutParams.height = (int) (this.thumbnailWidth / 0.67);
			layoutParams.width = this.thumbnailWidth - 15;
			view.setLayoutParams(layoutParams);
			ViewHolder vh = new ViewHolder(view);
			vh.rootView = view;
			vh.pageNumberText = (TextView) vh.rootView.findViewById(
					ViewIds.tvPageNumber);
			vh.thumbnailImage = (ImageView) vh.rootView.findViewById(
					ViewIds.imgThumbnail);
			vh.bookmarkLeftToggle = (ToggleButton) vh.rootView.findViewById(
					ViewIds.toggleButtonLeft);
			vh.bookmarkRightToggle = (ToggleButton) vh.rootView.findViewById(
					ViewIds.toggleButtonRight);
			return vh;
		}

		public void setClickListener(ThumbnailItemClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public class ViewHolder
		extends RecyclerView.ViewHolder {
			public ToggleButton bookmarkLeftToggle;
			public ToggleButton bookmarkRightToggle;
			public TextView pageNumberText;
			public View rootView;
			public ImageView thumbnailImage;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}

	}

	/**
	 * Cancels thumbnail loads once they drift away from what is on screen. preloadRange is one row
	 * of columns, or two rows when constructed with true.
	 */
	public class ThumbnailScrollListener extends RecyclerView.OnScrollListener {
		public int preloadRange = 0;

		public ThumbnailScrollListener(boolean load2Rows) {
			int column = OverlayFragment.this.getResources().getInteger(
					IntResourceIds.thumbnail_grid_column_number);
			if (load2Rows) {
				this.preloadRange = column * 2;
			} else {
				this.preloadRange = column;
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			// Every scroll event clears all pending callbacks on mainHandler and posts a new one.
			// As a result, the cancel pass runs only once scrolling has paused for 500 ms.
			OverlayFragment.this.mainHandler.removeCallbacksAndMessages(null);
			OverlayFragment.this.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int firstVisibleItemPosition =
							layoutManager.findFirstVisibleItemPosition();
					// Keys below first-visible minus preloadRange, or above last-visible plus
					// preloadRange plus 1, are cancelled. For example, with 3 columns loading 2
					// rows (range 6), first visible 20 and last visible 28, keys below 14 or above
					// 35 are cancelled.
					int minCancelRange =
							firstVisibleItemPosition - ThumbnailScrollListener.this.preloadRange;
					int maxCancelRange =
							layoutManager.findLastVisibleItemPosition() + ThumbnailScrollListener.this.preloadRange + 1;

					// Cancel loading tasks for pages far outside the visible range
					Iterator i = thumbnailTasks.keySet().iterator();
					while (i.hasNext()) {
						boolean needToBeCanceled;
						Integer storeTaskKeyNumber = (Integer) i.next();
						if (storeTaskKeyNumber.intValue() < minCancelRange
								|| storeTaskKeyNumber.intValue() > maxCancelRange) {
							needToBeCanceled = true;
						} else {
							needToBeCanceled = false;
						}
						if (!needToBeCanceled) continue;

						ThumbnailImageLoaderTask task =
								thumbnailTasks.get(storeTaskKeyNumber);
						if (task != null) {
							task.cancel(true);
							thumbnailTasks.remove(storeTaskKeyNumber);
						}
					}

				}
			}
					, 500L);
		}
	}

	/**
	 * Shared by every fragment instance and every task: page number to the currently tracked
	 * thumbnail load.
	 */
	public static final ConcurrentHashMap<Integer, ThumbnailImageLoaderTask> thumbnailTasks =
			new ConcurrentHashMap<Integer, ThumbnailImageLoaderTask>();
	public ToggleButton bookmarkButtonLeft;
	public ToggleButton bookmarkButtonRight;
	/**
	 * Point at bookmarkButtonLeft or bookmarkButtonRight depending on page direction and view
	 * type. updateCurrentPageInfo reassigns them, and higher may be null when only one page is
	 * shown.
	 */
	public ToggleButton higherBookmarkButton;
	public boolean isReversePageDirection;
	public ToggleButton lowerBookmarkButton;
	public MenuBarView menuBar;
	public View overlayView = null;
	public TextView pageCalculationView;
	public ViewGroup pageNumView;
	public IEpubPageInfo pageInfo;
	public int pageDirection;
	public IPageSeeker pageSeeker;
	public IReaderApplication readerApplication;
	public ReaderKitActivity readerActivity;
	public RecyclerView thumbnailRecyclerView;
	public ThumbnailListAdapter thumbnailAdapter;
	/**
	 * Jumps the reader to the tapped thumbnail's page, closes the overlay, and logs an analytics
	 * event. The event's type is "fixed(firstpage)", "fixed(lastpage)" or "fixed".
	 */
	public final ThumbnailItemClickListener thumbnailClickListener = new ThumbnailItemClickListener() {
        @Override
        public void onItemClick(ScanState item) {
            OverlayFragment overlayFragment =
                    OverlayFragment.this;
            ReaderKitActivity readerKitActivity =
                    overlayFragment.readerActivity;
            if (readerKitActivity == null) {
                return;
            }

            int position = item.count;
            IEpubReader2 epubReader2 = readerKitActivity.getEpubReader2();
            if (epubReader2 != null) {
                epubReader2.jumpToPage(position);
            }
            overlayFragment.readerActivity.showOverlayUx(false);

            int totalPageCount = overlayFragment.readerActivity.getTotalPageCounts();
            FirebaseAnalytics firebaseAnalytics =
                    FirebaseAnalytics.getInstance(overlayFragment.readerActivity);
            Bundle args = new Bundle();
            String jumpEventDetail;
            // The elapsed active time is attached only on the first jump to page 1 while the
            // activity's observed flag is set. Clearing the flag keeps later jumps to page 1 from
            // reporting it again.
            if (position == 1) {
                if (overlayFragment.readerActivity.isPageJumpObserved()) {
                    args.putInt("execTime", overlayFragment.readerActivity.getActiveTime());
                    overlayFragment.readerActivity.setPageJumpObserved(false);
                    LogAdapter.verbose("OverlayFragment",
                            "Jump to the first page after content open : "
                            + overlayFragment.readerActivity.getActiveTime() + " [sec]");
                }
                jumpEventDetail = "fixed(firstpage)";
            } else if (position == totalPageCount) {
                jumpEventDetail = "fixed(lastpage)";
            } else {
                jumpEventDetail = "fixed";
            }

            args.putString("type", jumpEventDetail);
            firebaseAnalytics.logEvent("jump_page_by_thumbnail", args);
            LogAdapter.verbose("OverlayFragment",
                    "FA event: jump_page_by_thumbnail - " + jumpEventDetail);
        }
    };
	/**
	 * Render scale passed to each thumbnail task created after setImageScale. The default of 0
	 * applies until that is called.
	 */
	public float imageScale = 0.0f;
	public final IPageSeeker.Listener pageSeekerListener = new IPageSeeker.Listener() {
        @Override
        public void onProgressChanged(IPageSeeker seekBar, int progress, boolean fromUser) {
            // Progress values below 1 are shown as page 1, so the label never reads 0 or a
            // negative number.
            if (progress < 1) {
                progress = 1;
            }
            if (OverlayFragment.this.currentPageView != null) {
                OverlayFragment.this.currentPageView.setText(String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(IPageSeeker seekBar) {
            OverlayFragment.this.updatePageNumVisibility();
        }

        // The jump happens only when the finger lifts; dragging just updates the label. isLastPage
        // is read right after the jump request and decides between "(last->first)" and
        // "(firstpage)" when landing on page 1.
        @Override
        public void onStopTrackingTouch(IPageSeeker seekBar) {
            OverlayFragment overlayFragment =
                    OverlayFragment.this;
            ReaderKitActivity readerKitActivity =
                    overlayFragment.readerActivity;
            if (readerKitActivity == null) {
                return;
            }
            IEpubReader2 epubReader2 = readerKitActivity.getEpubReader2();
            if (epubReader2 != null) {
                int position = seekBar.getCurrentPageNumber();
                epubReader2.jumpToPage(position);
                int totalPageCount = overlayFragment.readerActivity.getTotalPageCounts();
                boolean jumpFromLastPage = overlayFragment.readerActivity.isLastPage();
                FirebaseAnalytics firebaseAnalytics =
                        FirebaseAnalytics.getInstance(overlayFragment.readerActivity);
                Bundle args = new Bundle();

                // The type is "fixed" for fixed-layout content, otherwise "reflow", and a suffix
                // is appended by position.
                String jumpEventName = "reflow";
                if (overlayFragment.readerActivity.isFixedContent()) {
                    jumpEventName = "fixed";
                }
                String jumpEventDetail = jumpEventName;
                if (position == 1) {
                    if (jumpFromLastPage) {
                        jumpEventDetail = jumpEventName += "(last->first)";
                    } else {
                        jumpEventDetail = jumpEventName += "(firstpage)";
                    }
                    if (overlayFragment.readerActivity.isPageJumpObserved()) {
                        args.putInt("execTime", overlayFragment.readerActivity.getActiveTime());
                        overlayFragment.readerActivity.setPageJumpObserved(false);
                        LogAdapter.verbose("OverlayFragment",
                                "Jump to the first page after content open : "
                                + overlayFragment.readerActivity.getActiveTime() + " [sec]");
                    }
                } else if (position == totalPageCount) {
                    jumpEventDetail = jumpEventName += "(lastpage)";
                } else {
                    jumpEventDetail = jumpEventName;
                    // Middle pages are bucketed by thirds of the total. For example, with 300
                    // pages, page 50 is below 99 and gets "(begin part)". Page 150 falls between
                    // 99 and 198 and gets "(middle part)", and page 250 gets "(end part)".
                    if ((float)position < 0.33f * (float)totalPageCount) {
                        jumpEventDetail = jumpEventName += "(begin part)";
                    } else if ((float)position >= 0.33f * (float)totalPageCount
                            && (float)position < 0.66f * (float)totalPageCount) {
                        jumpEventDetail = jumpEventName += "(middle part)";
                    } else if ((float)position >= 0.66f * (float)totalPageCount) {
                        jumpEventDetail = jumpEventName += "(end part)";
                    }
                }
                args.putString("type", jumpEventDetail);
                firebaseAnalytics.logEvent("jump_page_by_seekbar", args);
                DebugLogger.log("FA event: jump_page_by_seekbar - ", jumpEventDetail, "OverlayFragment");
            }
            overlayFragment.readerActivity.showOverlayUx(false);
        }
    };
	/**
	 * Main-looper handler used only to debounce the thumbnail cancel pass.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public TextView currentPageView;
	public TextView maxPageView;
	/**
	 * A negative value marks that page counts are still being calculated; updatePageNumVisibility
	 * checks for it.
	 */
	public int totalPageCounts = 0;
	public boolean isWebtoon = false;

	/**
	 * Scrolls the grid so the current page's thumbnail sits vertically centred. This only applies
	 * to fixed-layout content and must wait until the grid has been laid out.
	 */
	private void bringCurrentThumbnailAtCenter() {
		if(readerActivity == null
				|| thumbnailRecyclerView == null
				|| thumbnailAdapter == null) {
			return;
		}

		final ViewTreeObserver vto = thumbnailRecyclerView.getViewTreeObserver();
		if (!vto.isAlive()) {
			return;
		}
		vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// Removed on the first callback so the centring happens once per call
						// rather than on every later layout.
						thumbnailRecyclerView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						final int height = thumbnailRecyclerView.getHeight();
						if(!(readerActivity.isFixedContent())) {
							return;
						}
						IEpubPageInfo pageInfo = readerActivity.getCurrentPageInfo();
						int tmpCurrentPageNumber;
						if(pageInfo != null) {
							// Page numbers are 1-based and adapter positions 0-based. The result
							// is clamped into the adapter's range, so page 1 maps to index 0 and a
							// page past the end maps to the last item.
							tmpCurrentPageNumber = pageInfo.getCurrentPageNumber() -1;
						}
						else {
							tmpCurrentPageNumber = 0;
						}

						if(tmpCurrentPageNumber < 0) {
							tmpCurrentPageNumber = 0;
						}
						if(tmpCurrentPageNumber >= thumbnailAdapter.getItemCount()) {
							tmpCurrentPageNumber = thumbnailAdapter.getItemCount() -1;
						}

						final int currentPageNumber = tmpCurrentPageNumber;

						final LinearLayoutManager layoutManager =
								(LinearLayoutManager) thumbnailRecyclerView.getLayoutManager();
						// Posted so the measurement runs after the current layout pass. By then,
						// visible positions and item heights are available.
						thumbnailRecyclerView.post(new Runnable() {
							@Override
							public void run() {
								int firstItemPosition =
										layoutManager.findFirstCompletelyVisibleItemPosition();
								int viewHeight = 0;
								if (firstItemPosition != RecyclerView.NO_POSITION) {
									RecyclerView.ViewHolder firstItemViewHolder = thumbnailRecyclerView.findViewHolderForAdapterPosition(firstItemPosition);
									if(firstItemViewHolder != null) {
										if (firstItemViewHolder.itemView != null) {
											viewHeight = firstItemViewHolder.itemView.getHeight();
										}
									}
								}
								// Center the current page's thumbnail vertically
								layoutManager.scrollToPositionWithOffset(currentPageNumber, height / 2 - viewHeight / 2);
							}
						});

					}
				});
	}

	private ViewGroup.MarginLayoutParams getLayoutParams(View view) {
		ViewGroup.MarginLayoutParams layoutParams;
		if (view != null) {
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		} else {
			layoutParams = null;
		}
		return layoutParams;
	}

	/**
	 * Checks direct children only, comparing with equals.
	 */
	private static boolean isChildView(ViewGroup viewGroup, View targetView) {
		boolean result = false;
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			if (viewGroup.getChildAt(i).equals(targetView)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Rotations 1 and 3 are the 90 and 270 degree display rotations, so this reports the device
	 * rotation, not the configuration orientation.
	 */
	private boolean isLandscape() {
		WindowManager manager = (WindowManager)this.readerActivity.getSystemService("window");
		switch (manager.getDefaultDisplay().getRotation()) {
			case 1:
			case 3: {
				return true;
			}
		}
		return false;
	}

	public static OverlayFragment newInstance() {
		OverlayFragment overlayFragment = new OverlayFragment();
		Bundle args = new Bundle();
		overlayFragment.setArguments(args);
		return overlayFragment;
	}

	/**
	 * When page info is absent or its view type is 0, only one button shows: the left one for
	 * reversed page direction, the right one otherwise. Any other view type shows both buttons.
	 */
	private void setBookMarkButtonsVisibility(boolean isShow) {
		if (!isShow) {
			this.bookmarkButtonLeft.setVisibility(View.GONE);
			this.bookmarkButtonRight.setVisibility(View.GONE);
		} else if (this.pageInfo == null || this.pageInfo.getViewType() == 0) {
			if (this.isReversePageDirection) {
				this.bookmarkButtonLeft.setVisibility(View.VISIBLE);
				this.bookmarkButtonRight.setVisibility(View.GONE);
			} else {
				this.bookmarkButtonLeft.setVisibility(View.GONE);
				this.bookmarkButtonRight.setVisibility(View.VISIBLE);
			}
		} else {
			this.bookmarkButtonLeft.setVisibility(View.VISIBLE);
			this.bookmarkButtonRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In multi-window mode the toolbar margins are zeroed. The overlay keeps its top margin and
	 * gets a bottom margin equal to the action menu's measured height on non-tablets, so it clears
	 * the menu, and none on tablets.
	 */
	private void setMultiWindowMargin(Toolbar toolBar, View overlayView, ActionMenuView actionMenuView) {
		ViewGroup.MarginLayoutParams marginLayoutParam1 = this.getLayoutParams((View)toolBar);
		ViewGroup.MarginLayoutParams marginLayoutParam2 = this.getLayoutParams(overlayView);
		this.getLayoutParams((View)actionMenuView);

		Rect rectangle = new Rect();
		this.readerActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
		if (rectangle.top == LargeScreenHelper.getStatusBarHeight((Activity)this.readerActivity)) {
			marginLayoutParam1.setMargins(0, 0, 0, 0);
		}else {
			marginLayoutParam1.setMargins(0, 0, 0, 0);
		}

		if (!LargeScreenHelper.isTablet((Activity)this.readerActivity)) {
			marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, actionMenuView.getMeasuredHeight());
		} else {
			marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
		}

		toolBar.setLayoutParams(marginLayoutParam1);
		overlayView.setLayoutParams(marginLayoutParam2);
	}

	/**
	 * Sets toolbar and overlay margins for full-screen mode based on where the navigation bar
	 * sits. The local orientation holds a gravity code: 80 for bottom, 3 for the left side in
	 * reverse landscape, 5 for any other side, and 0 for no bar.
	 */
	private void setNormalModeMargin(Toolbar toolBar, View overlayView, ActionMenuView actionMenuView) {
		ViewGroup.MarginLayoutParams marginLayoutParam1 = this.getLayoutParams((View)toolBar);
		ViewGroup.MarginLayoutParams marginLayoutParam2 = this.getLayoutParams(overlayView);
		ViewGroup.MarginLayoutParams marginLayoutParam3 = this.getLayoutParams((View)actionMenuView);

		int orientation = 0;
		AppCompatActivity appCompatActivity = this.readerActivity;

		if (LargeScreenHelper.hasNavigationBar((Activity)appCompatActivity)) {
			Resources resources = appCompatActivity.getResources();
			int orientation_config = resources.getConfiguration().orientation;
			int resourceId = 0;

			if (LargeScreenHelper.isTablet((Activity)appCompatActivity)) {
				if (orientation_config == 1) {
					resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				} else {
					resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
				}
			} else {
				if (orientation_config == 1) {
					resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				} else {
					resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
				}
			}
			if (resourceId > 0) {
				resources.getDimensionPixelSize(resourceId);
			}
			if (LargeScreenHelper.isNavigationBarAtBottom((Activity)appCompatActivity)) {
				orientation = (int)80;
			} else if (LargeScreenHelper.hasNavigationBar((Activity)appCompatActivity) &&
					!(LargeScreenHelper.isNavigationBarAtBottom((Activity)appCompatActivity)) &&
					ReaderKitOrientationUtil.getScreenOrientation((Activity)appCompatActivity)
							== ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
				orientation = (int)3;
			} else {
				orientation = (int)5;
			}
		} else {
			orientation = (int)0;
		}

		// In landscape every path zeroes the toolbar margins and the overlay's bottom margin while
		// keeping its top margin.
		if (this.isLandscape()) {
			if (LargeScreenHelper.hasNavigationBar((Activity)this.readerActivity)) {
				if (orientation == 5) {
					marginLayoutParam1.setMargins(0, 0, 0, 0);
					marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
				} else if (orientation == 3) {
					marginLayoutParam1.setMargins(0, 0, 0, 0);
					marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
				} else if (orientation == 80) {
					marginLayoutParam1.setMargins(0, 0, 0, 0);
					marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
				}
			}
			else {
				marginLayoutParam1.setMargins(0, 0, 0, 0);
				marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
			}
		} else {
			marginLayoutParam1.setMargins(0, 0, 0, 0);
			if (LargeScreenHelper.hasNavigationBar((Activity)this.readerActivity)) {
				// In portrait with a bottom navigation bar, screens narrower than 600dp push the
				// overlay up by the action menu's height and zero the menu's own margins. Wider
				// screens get no bottom margin, and a side bar leaves the overlay margins
				// unchanged.
				if (orientation == 80) {
					if (this.readerActivity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
						marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, actionMenuView.getMeasuredHeight());
						marginLayoutParam3.setMargins(0,0,0,0);
						actionMenuView.setLayoutParams(marginLayoutParam3);
					} else {
						marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
					}
				}
			} else  if (this.readerActivity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
				marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, actionMenuView.getMeasuredHeight());
			} else {
				marginLayoutParam2.setMargins(0, marginLayoutParam2.topMargin, 0, 0);
			}
		}

		toolBar.setLayoutParams(marginLayoutParam1);
		overlayView.setLayoutParams(marginLayoutParam2);
	}

	/**
	 * Switches the overlay into thumbnail-grid mode: bookmark buttons and the seeker are hidden,
	 * and the menu bar expands to fill the parent below an action-bar-height top padding.
	 */
	private void setThumbGridSettings() {
		this.setBookMarkButtonsVisibility(false);
		if (this.pageSeeker instanceof View) {
			((View)this.pageSeeker).setVisibility(View.GONE);
		}
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.menuBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
		int actionBarHeight = (int)(this.getResources().getDimension(DimenResourceIds.actionbar_size_top));
		this.menuBar.setPadding(0, actionBarHeight, 0, 0);
		// The GridLayoutManager must be set before the adapter is built, because the adapter's
		// constructor reads its span count to size thumbnails.
		this.thumbnailRecyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), this.getResources().getInteger(IntResourceIds.thumbnail_grid_column_number)));
		ViewGroup.MarginLayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				ViewGroup.MarginLayoutParams.MATCH_PARENT,
				ViewGroup.MarginLayoutParams.MATCH_PARENT);
		layoutParams2.setMargins(0, 0, 15, 0);
		this.thumbnailRecyclerView.setLayoutParams(layoutParams2);
		this.thumbnailAdapter = new ThumbnailListAdapter(this.getContext(), this.isReversePageDirection);
		this.thumbnailAdapter.setClickListener(this.thumbnailClickListener);
		this.thumbnailRecyclerView.setAdapter(this.thumbnailAdapter);
		this.thumbnailRecyclerView.addOnScrollListener(new ThumbnailScrollListener(true));
		this.bringCurrentThumbnailAtCenter();
	}

	/**
	 * Routes the total to the vertical seeker for webtoon content and to the menu bar otherwise.
	 * The max label is only updated for positive totals, so it keeps its previous text during
	 * calculation.
	 */
	private void setTotalPageCounts(int totalPageCounts) {
		this.totalPageCounts = totalPageCounts;
		if (this.maxPageView != null && totalPageCounts > 0) {
			this.maxPageView.setText(String.valueOf(totalPageCounts));
		}
		if (this.isWebtoon) {
			if (this.pageSeeker != null) {
				this.pageSeeker.setTotalPageCounts(this.totalPageCounts);
			}
		} else if (this.menuBar != null) {
			this.menuBar.setTotalPageCounts(this.totalPageCounts);
		}
	}

	/**
	 * Refreshes the page label, seeker and direction, then works out which toggle stands for the
	 * higher and lower page. Both toggles are hidden first and shown again only if their page has
	 * a non-empty top CFI, the content is not webtoon, and the grid is closed.
	 */
	private void updateCurrentPageInfo(IEpubPageInfo pageInfo) {
		if (pageInfo != null) {
			int currentPageNumber = pageInfo.getCurrentPageNumber();
			// On a landscape spread whose higher page is the last one, the higher page number is
			// shown instead. For example, with 200 pages, a spread holding pages 199 and 200 reads
			// 200.
			if (!this.isWebtoon && this.isLandscape() && this.totalPageCounts == pageInfo.getHigherPageNum()) {
				currentPageNumber = pageInfo.getHigherPageNum();
			}

			if (this.currentPageView != null) {
				this.currentPageView.setText(String.valueOf(currentPageNumber));
			}

			if (this.isWebtoon) {
				if (this.pageSeeker != null) {
					this.pageSeeker.setCurrentPageNumber(currentPageNumber);
				}
			} else if (this.menuBar != null) {
				this.menuBar.setCurrentPageNumber(currentPageNumber);
			}


			this.pageDirection = pageInfo.getPageDirection();
			if (this.menuBar != null) {
				this.menuBar.setBookDirection(this.pageDirection);
			}

			if (this.bookmarkButtonRight != null) {
				this.bookmarkButtonRight.setVisibility(View.INVISIBLE);
			}
			if (this.bookmarkButtonLeft != null) {
				this.bookmarkButtonLeft.setVisibility(View.INVISIBLE);
			}

			// Direction 0 maps the higher page to the right toggle and the lower page to the left
			// in view type 1. View type 0 uses only the right toggle as lower. Direction 1 mirrors
			// this, and any other direction or view type keeps the previous assignment.
			switch (this.pageDirection) {
				case 0: {
					switch (pageInfo.getViewType()) {
						default: {
							break;
						}
						case 1: {
							this.higherBookmarkButton = this.bookmarkButtonRight;
							this.lowerBookmarkButton = this.bookmarkButtonLeft;
							break;
						}
						case 0: {
							this.higherBookmarkButton = null;
							this.lowerBookmarkButton = this.bookmarkButtonRight;
							break;
						}
					}
					break;
				}
				case 1: {
					switch (pageInfo.getViewType()) {
						default: {
							break;
						}
						case 1: {
							this.higherBookmarkButton = this.bookmarkButtonLeft;
							this.lowerBookmarkButton = this.bookmarkButtonRight;
							break;
						}
						case 0: {
							this.higherBookmarkButton = null;
							this.lowerBookmarkButton = this.bookmarkButtonLeft;
							break;
						}
					}
					break;
				}
			}
		} else {
			this.higherBookmarkButton = null;
			this.lowerBookmarkButton = null;
		}

		if (this.higherBookmarkButton != null) {
			if (!TextUtils.isEmpty(pageInfo.getHigherPageTopCfi()) && (this.readerActivity == null
					|| !this.isWebtoon) && !this.isThumbnailListVisible()) {
				this.higherBookmarkButton.setVisibility(View.VISIBLE);
				this.higherBookmarkButton.setChecked(pageInfo.getHigherPageHasBookMark());
				final IEpubPageInfo finalPageInfo = pageInfo;
				// The listener captures this page info, so a click bookmarks the page shown when
				// the toggle was last refreshed. The toggle's new checked state is sent with slot
				// 1 for the higher page.
				this.higherBookmarkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (readerActivity != null) {
							IEpubReader2 epubReader2 = readerActivity.getEpubReader2();
							if(epubReader2 != null) {
								epubReader2.setBookmark(
										EpubBookmark.newInstance(
												finalPageInfo.getHigherPageTopCfi(),
												finalPageInfo.getHigherBookmarkText(),
												finalPageInfo.getHigherPageNum()),
										OverlayFragment.this.higherBookmarkButton.isChecked(),
										1 );
							}
						}
					}
				});
			} else {
				this.higherBookmarkButton.setVisibility(View.INVISIBLE);
			}
		}

		if (this.lowerBookmarkButton != null) {
			if (!TextUtils.isEmpty(pageInfo.getLowerPageTopCfi()) && (this.readerActivity == null
					|| !this.isWebtoon) && !this.isThumbnailListVisible()) {
				this.lowerBookmarkButton.setVisibility(View.VISIBLE);
				this.lowerBookmarkButton.setChecked(pageInfo.getLowerPageHasBookmark());
				final IEpubPageInfo finalPageInfo = pageInfo;
				this.lowerBookmarkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (readerActivity != null) {
							IEpubReader2 epubReader2 = readerActivity.getEpubReader2();
							if(epubReader2 != null) {
								epubReader2.setBookmark(
										EpubBookmark.newInstance(
												finalPageInfo.getLowerPageTopCfi(),
												finalPageInfo.getLowerBookmarkText(),
												finalPageInfo.getLowerPageNum()),
										OverlayFragment.this.lowerBookmarkButton.isChecked(),
										0 );
							}
						}
					}
				});
			} else {
				this.lowerBookmarkButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * While totalPageCounts is negative, every child of the page-number row is hidden with GONE
	 * (8) and the calculation label is shown in their place. Otherwise the children become VISIBLE
	 * (0) and the label is removed. Nothing changes while the row itself is not visible.
	 */
	private void updatePageNumVisibility() {
		boolean isPageCalculation = this.totalPageCounts < 0;
		if (this.pageNumView != null && this.pageNumView.getVisibility() == 0) {
			int i = 0;
			while (i < this.pageNumView.getChildCount()) {
				int childViewVisibility = this.pageNumView.getChildAt(i).getVisibility();
				int newVisibility = isPageCalculation ? 8 : 0;
				if (childViewVisibility != newVisibility) {
					this.pageNumView.getChildAt(i).setVisibility(newVisibility);
				}
				++i;
			}
			if (isPageCalculation) {
				// Set after the loop because, if the label is already a child, the loop has just
				// hidden it along with the rest.
				this.pageCalculationView.setVisibility(View.VISIBLE);
				if (!OverlayFragment.isChildView(this.pageNumView, this.pageCalculationView)) {
					this.pageNumView.addView((View)this.pageCalculationView);
				}
			} else if (OverlayFragment.isChildView(this.pageNumView, this.pageCalculationView)) {
				this.pageNumView.removeView((View)this.pageCalculationView);
			}
		}
	}

	/**
	 * Picks multi-window or full-screen margins for the overlay. It needs the activity's toolbar
	 * and action menu and does nothing before the view or activity exists.
	 */
	public void adjustOverlayPosition(View rootView) {
		View overlayView = null;
		if (rootView != null) {
			overlayView = rootView.findViewById(ViewIds.overlay_view);
		}
		if (overlayView == null) return;

		AppCompatActivity fragmentActivity = this.readerActivity;
		if (fragmentActivity != null) {
			Toolbar toolBar = (Toolbar)fragmentActivity.findViewById(ViewIds.toolBar);
			ActionMenuView actionMenuView = (ActionMenuView)fragmentActivity.findViewById(
					ViewIds.actionMenuView);
			if (fragmentActivity.isInMultiWindowMode()) {
				this.setMultiWindowMargin(toolBar, overlayView, actionMenuView);
			} else {
				this.setNormalModeMargin(toolBar, overlayView, actionMenuView);
			}
		}
	}

	public View getOverlayView() {
		return this.overlayView;
	}

	/**
	 * Reverses setThumbGridSettings by restoring the bookmark buttons and seeker and docking the
	 * menu bar at the bottom with its content height.
	 */
	public void hideThumbnailList() {
		if (this.thumbnailRecyclerView == null) {
			return;
		}
		this.thumbnailRecyclerView.setVisibility(View.GONE);
		this.setBookMarkButtonsVisibility(true);
		if (this.pageSeeker instanceof View) {
			((View)this.pageSeeker).setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams layoutParamsWrapContentHeight = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsWrapContentHeight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.menuBar.setLayoutParams(layoutParamsWrapContentHeight);
	}

	public boolean isThumbnailListVisible() {
		return this.thumbnailRecyclerView != null && this.thumbnailRecyclerView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Takes a 1-based page number and notifies adapter index position - 1. The change is posted to
	 * the UI thread so callers on other threads can use it.
	 */
	public void notifyThumbnailItemChange(final int position) {
		if (this.thumbnailAdapter == null) {
			return;
		}
		if (this.readerActivity != null) {
			this.readerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					OverlayFragment.this.thumbnailAdapter.notifyItemChanged(position - 1);
				}
			});
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity and application are kept only when they implement the reader types.
		// Otherwise they stay null and the null checks elsewhere skip their work.
		if (context instanceof ReaderKitActivity) {
			this.readerActivity = (ReaderKitActivity)context;
		}

		Context appContext = context.getApplicationContext();
		if (appContext instanceof IReaderApplication) {
			this.readerApplication = (IReaderApplication) appContext;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle bundle) {
		this.overlayView = layoutInflater.inflate(LayoutIds.fragment_overlay, parent, false);
		return this.overlayView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.overlayView != null) {
			this.overlayView.setVisibility(View.GONE);
			this.overlayView = null;
		}
		if (this.readerActivity != null
				&& this.readerActivity.isFixedContent()) {
			ThumbnailCache.getInstance();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean result = false;
		// Acts only on key release (action 1). Keycode 25 is volume down and 24 is volume up, and
		// the event counts as handled only when the application can set the volume.
		if (event.getAction() == 1) {
			switch (keyCode) {
				case 25: {
					if (this.readerApplication != null &&
							(this.readerApplication instanceof IReaderKitApplication)) {
						IReaderKitApplication application = (IReaderKitApplication) this.readerApplication;
						application.setVolume(false);
						result = true;
					}
					break;
				}
				case 24: {
					if (this.readerApplication != null &&
							(this.readerApplication instanceof IReaderKitApplication)) {
						IReaderKitApplication application = (IReaderKitApplication) this.readerApplication;
						application.setVolume(true);
						result = true;
					}
					break;
				}
				default: {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.readerActivity != null) {
			// The total is set before the page info because updateCurrentPageInfo compares
			// totalPageCounts against the higher page number.
			this.setTotalPageCounts(this.readerActivity.getTotalPageCounts());
			this.updateCurrentPageInfo(this.readerActivity.getCurrentPageInfo());
		}
		if (this.readerApplication != null && this.menuBar != null) {
			IRdkMediaPlayer rdkMediaPlayer =
					this.readerApplication.getMediaPlayerManager().getLastControlledPlayer();
			this.menuBar.setMediaPlayer(rdkMediaPlayer);
		}
	}

	public void setImageScale(float bookScale, float imageScale) {
		this.imageScale = imageScale;
	}

	public void toggleThumbnailListVisibility() {
		if (this.thumbnailRecyclerView == null) {
			return;
		}

		// Opening the grid makes it visible before applying the grid settings and logs a
		// "show_pagelist_view" event. Any other visibility state closes it.
		if (this.thumbnailRecyclerView.getVisibility() == View.GONE) {
			this.thumbnailRecyclerView.setVisibility(View.VISIBLE);
			this.setThumbGridSettings();

			FirebaseAnalytics firebaseAnalytics =
					FirebaseAnalytics.getInstance(this.readerActivity);
			Bundle args = new Bundle();
			firebaseAnalytics.logEvent("show_pagelist_view", args);
			LogAdapter.verbose("OverlayFragment", "FA event: show_pagelist_view");
		} else {
			this.hideThumbnailList();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// A touch-down toggles the overlay. Returning false leaves the event unconsumed, so other
		// handlers still see the gesture.
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if(readerActivity != null) {
				readerActivity.toggleOverlayUx(true);
			}
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ToggleButton toggleButton;
		super.onViewCreated(view, savedInstanceState);
		view.setOnTouchListener(this);
		// Webtoon mode is decided first because it selects which seeker the rest of this method
		// and later updates use.
		this.isWebtoon = this.readerActivity != null ? this.readerActivity.isWebtoonContent() : false;

		this.adjustOverlayPosition(view);
		View viewFoundByResourceId = view.findViewById(ViewIds.toggleButtonLeft);
		if (viewFoundByResourceId instanceof ToggleButton) {
			toggleButton = (ToggleButton)viewFoundByResourceId;
			this.bookmarkButtonLeft = toggleButton;
			this.bookmarkButtonLeft.setVisibility(View.INVISIBLE);
		}

		viewFoundByResourceId = view.findViewById(ViewIds.toggleButtonRight);
		if (viewFoundByResourceId instanceof Button) {
			toggleButton = (ToggleButton)viewFoundByResourceId;
			this.bookmarkButtonRight = toggleButton;
			this.bookmarkButtonRight.setVisibility(View.INVISIBLE);
		}

		this.currentPageView = (TextView)view.findViewById(ViewIds.current_page_num);
		this.maxPageView = (TextView)view.findViewById(ViewIds.max_page_num);

		// Created here but attached to the page-number row only while counts are being calculated.
		// Gravity 17 centres its text.
		this.pageCalculationView = new TextView(
				view.getContext(), null, android.R.attr.textAppearanceMedium);
		this.pageCalculationView.setText(ResourceIds.indicator_page_calculation);
		this.pageCalculationView.setPadding(0, 0, 4, 4);
		this.pageCalculationView.setGravity(17);

		this.pageNumView = (ViewGroup) view.findViewById(ViewIds.page_num_view);
		viewFoundByResourceId = view.findViewById(ViewIds.menu_bar);
		if (viewFoundByResourceId instanceof MenuBarView) {
			this.menuBar = (MenuBarView)viewFoundByResourceId;
			this.menuBar.showMediaController(false);

			RecyclerView thumbnailRecyclerView = (RecyclerView) viewFoundByResourceId.
					findViewById(ViewIds.thumbnail_recycler_view);
			this.thumbnailRecyclerView = thumbnailRecyclerView;
			if (this.thumbnailRecyclerView != null) {
				this.thumbnailRecyclerView.setVisibility(View.GONE);
				// Only fixed, non-webtoon content records the page info and reverse direction used
				// by the grid and bookmark layout. Reverse means page direction 1.
				if (this.readerActivity != null && this.readerActivity.isFixedContent() && !this.isWebtoon) {
					this.pageInfo = this.readerActivity.getCurrentPageInfo();
					this.isReversePageDirection = (this.pageInfo != null) ?
							this.pageInfo.getPageDirection() == 1 : false;
				}
			}
		}

		// Webtoon content uses the vertical seek bar and hides the menu bar's seeker; other
		// content does the opposite. Both paths rely on the menu bar having been found above.
		if (this.isWebtoon) {
			this.pageSeeker = (IPageSeeker) view.findViewById(ViewIds.vertical_seek_bar);
			this.pageSeeker.setListener(this.pageSeekerListener);
			View pageSeekerView = this.menuBar.findViewById(ViewIds.page_seeker);
			if (pageSeekerView != null) {
				pageSeekerView.setVisibility(View.GONE);
			}
		} else {
			this.pageSeeker = (IPageSeeker) this.menuBar.findViewById(ViewIds.page_seeker);
			this.menuBar.setListener(this.pageSeekerListener);
			View verticalSeekBarView = view.findViewById(ViewIds.vertical_seek_bar);
			if (verticalSeekBarView != null) {
				verticalSeekBarView.setVisibility(View.GONE);
			}
		}
	}
}
