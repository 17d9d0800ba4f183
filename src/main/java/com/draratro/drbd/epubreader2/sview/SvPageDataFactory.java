/*
 * Builds and caches render data for a book shown as whole page images, either one image centered
 * or two side by side. The factory keeps SvPageData instances keyed by page index, creating and
 * refreshing them lazily in get and dropping them all in reset. reset also records the screen
 * size, book option and bookmark square size that new pages read while they lay out. Each
 * SvPageData fetches its page from the package's spine list, fits the page bitmaps into viewport
 * rectangles and orders its spines as lower and higher by page direction. It then builds tap areas
 * for audio, links and bookmark corners; update rereads bookmark flags and getBitmap composes the
 * screen image. Pages are built only after setEpubPackage, and width and height stay -1 until
 * reset supplies positive values.
 */
package com.draratro.drbd.epubreader2.sview;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;

import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.opf.IAreaElement;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.ILinkElement;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.epubreader2.opf.ISvPage;
import com.draratro.drbd.epubreader2.opf.SpineList;
import com.draratro.drbd.epubreader2.sview.area.ISvArea;
import com.draratro.drbd.epubreader2.sview.area.ISvAreaBookmark;
import com.draratro.drbd.epubreader2.sview.area.SvAreaAudio;
import com.draratro.drbd.epubreader2.sview.area.SvAreaBookmark;
import com.draratro.drbd.epubreader2.sview.area.SvAreaLink;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import logging.Logger2;

public class SvPageDataFactory implements IPageDataFactory {
	private Context mContext;

	/**
	 * Book option from the last reset; it is passed to getSpineList, and setViewport compares it
	 * with 1 to choose half-width centering.
	 */
	private int mBookOption;

	/**
	 * Screen size in pixels; reset ignores non-positive values, so an earlier size is kept.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	private IEpubPackage mEpubPackage;
	private ISvMarkupStore mMarkupStore;
	
	/**
	 * Built pages keyed by page index; reset cleans up and drops all entries together.
	 */
	private SparseArray<SvPageData> mPageDataStorage;

	/**
	 * Shared by every page's getBitmap, which resets it before each use so settings from an
	 * earlier draw don't carry over.
	 */
	private Paint mPaint;
	private Paint mPaintWhite;

	private float mBookmarkSize;
	private float mMinimumBookmarkSize;

	private SvPageDataFactory(Context context) {
		mContext = context;
		mScreenWidth = -1;
		mScreenHeight = -1;
		mEpubPackage = null;
		mMarkupStore = null;
		mPageDataStorage = new SparseArray<SvPageData>();
		mPaint = new Paint();
		mPaintWhite = new Paint();
		mPaintWhite.setColor(Color.rgb(0xffff, 0xffff, 0xffff));
		mPaintWhite.setStyle(Paint.Style.FILL_AND_STROKE);
		// 48 density-independent pixels in pixels, e.g. 96px at density 2.0; this is the floor for
		// mBookmarkSize.
		mMinimumBookmarkSize = mContext.getResources().getDisplayMetrics().density * 48.0F;
		mBookmarkSize = mMinimumBookmarkSize;
	}
	
	/**
	 * Returns null while no package is set. The page reads the factory's current book option and
	 * screen size while it is constructed.
	 */
	private SvPageData createPageData(int index) {
		SvPageData ret = null;
		if (mEpubPackage != null) {
			ret = new SvPageData(index);
			Logger2.logD(new Object[]{index, ret.toString()});
		}
		return ret;
	}

	public static SvPageDataFactory newInstance(Context context) {
		return new SvPageDataFactory(context);
	}

	@Override
	public void dispose(IPageData data) {
		if (data != null) {
			data.cleanup();
		}
	}

	/**
	 * Index -1 yields null. A cached entry is reused and is refreshed through update only when it
	 * is not valid, so a page cleaned up or set invalid has its bookmark state reread on the next
	 * get.
	 */
	@Override
	public ISvPageData get(int index) {
		Logger2.logD(new Object[]{index});
		ISvPageData ret = null;
		if (index != -1) {
			SvPageData pageData = mPageDataStorage.get(index);
			if (pageData == null) {
				pageData = createPageData(index);
				mPageDataStorage.put(index, pageData);
			}
			if (!pageData.isValid()) {
				pageData.update();
			}
			ret = pageData;
		}
		return ret;
	}

	/**
	 * Does nothing until setEpubPackage has set a store; cached pages keep their bookmark flags
	 * until their next update.
	 */
	@Override
	public void mark(ISpine spine, boolean bookmark) {
		if (mMarkupStore != null) {
			mMarkupStore.mark(spine, bookmark);
		}
	}

	@Override
	public void reset(int screenWidth, int screenHeight, int bookOption) {
		Logger2.logD(new Object[]{screenWidth, screenHeight, SpineList.stringPageOption(bookOption)});
		// Cached pages hold viewports computed from the old size and book option, so all are
		// cleaned up and dropped; the next get rebuilds them.
		for (int i=0; i<mPageDataStorage.size(); ++i) {
			SvPageData pageData = mPageDataStorage.valueAt(i);
			if (pageData != null) {
				pageData.cleanup();
			}
		}
		mPageDataStorage.clear();
		
		mBookOption = bookOption;
		if (screenWidth > 0) {
			mScreenWidth = screenWidth;
		}
		if (screenHeight > 0) {
			mScreenHeight = screenHeight;
		}
		// Uses 8% of the shorter side, or of the width when they are equal. E.g. 1600x2560 gives
		// 128px; 720x1280 gives 57.6px, which is raised to the 96px floor at density 2.0.
		if (mScreenWidth > mScreenHeight) {
			mBookmarkSize = mScreenHeight * 0.08F;
		} else {
			mBookmarkSize = mScreenWidth * 0.08F;
		}
		if (mBookmarkSize < mMinimumBookmarkSize) {
			mBookmarkSize = mMinimumBookmarkSize;
		}
	}

	@Override
	public void setEpubPackage(IEpubPackage epub) {
		mEpubPackage = epub;
		IEpubMarkupStore m = epub.getMarkupStore();
		// The package's own store is used when it already is an ISvMarkupStore; otherwise
		// SvMarkupStoreHelper builds one for the package. mark, update and bookmark taps all use
		// it.
		if (m instanceof ISvMarkupStore) {
			mMarkupStore = (ISvMarkupStore)m;
		} else {
			mMarkupStore = SvMarkupStoreHelper.newInstance(epub);
		}
	}

	////////////////////////////////////////////////////////////////////////

	public class SvPageData implements ISvPageData {

		/**
		 * Opaque gray painted first, left visible wherever the viewports don't cover the screen.
		 */
		private final int kBackgroundColor = 0xFF888888;
		
		private final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		private boolean bPageFrame = false;
		
		private Semaphore mSemaphore = new Semaphore(1);

		private final int mPageIndex;
		private boolean bValid = false;
		/**
		 * Returned by isLastPage and isFirstPage; when either is true, getBitmap leaves a missing
		 * side gray instead of white.
		 */
		boolean bLastPage;
		boolean bFirstPage;

		/**
		 * Screen-space rectangles: centerViewport for the single view, left and right for the
		 * two-page view. Each setViewport clears the other mode's rectangles.
		 */
		private RectF leftViewport;
		private RectF rightViewport;
		private RectF centerViewport;

		private final ISvPage mSvPage;
		/**
		 * 0 for a single centered page and 1 for two pages; getViewport maps any non-zero value to
		 * Double.
		 */
		private int mViewType;

		private boolean bLowBookmark;
		private boolean bHighBookmark;
		/**
		 * Bit mask from updateBookMarkPosition, with 0x01 for a marked page on the left and 0x02
		 * for one on the right.
		 */
		private int mBookmarkPosition;

		private final ISpine mLowerSpine;
		private final ISpine mHigherSpine;
		private final String mLowerCfi;
		private final String mHigherCfi;
		
		private List<ISvArea> mTapAreas;
		
		/**
		 * When the package or its spine list is missing, mSvPage, the spines and the CFIs stay
		 * null and no tap-area list is created.
		 */
		public SvPageData(int index) {
			mPageIndex = index;
			
			ISpineList spineList = null;
			if (mEpubPackage != null) {
				spineList = mEpubPackage.getSpineList(mBookOption);
			}
			if (spineList != null) {
				mSvPage = spineList.getPage(index);
				
				mTapAreas = new LinkedList<ISvArea>();
				ISpine centerSpine = mSvPage.getCenterSpine();
				if (centerSpine != null) {
					mViewType = 0;
					
					{
						Bitmap bitmap = centerSpine.getBitmap();
						// The viewport is set before setSvTapArea, which skips when centerViewport
						// is null, as it is for a missing or recycled bitmap.
						setViewport(bitmap, mSvPage.getPageOption());
					}
					mLowerSpine = centerSpine;
					mHigherSpine = null;
					// Wraps the spine's step; e.g. a step "/6/4" gives "epubcfi(/6/4)".
					mLowerCfi = String.format(Locale.US, "epubcfi(%s)", centerSpine.getCfiStep());
					mHigherCfi = null;
					
					setSvTapArea(centerSpine);
				} else {
					mViewType = 1;
					ISpine leftSpine = mSvPage.getLeftSpine();
					ISpine rightSpine = mSvPage.getRightSpine();
					
					// The left bitmap always lays out the left viewport and the right bitmap the
					// right one, whatever the direction.
					setViewport(((leftSpine != null) ? leftSpine.getBitmap() : null),
							((rightSpine != null) ? rightSpine.getBitmap() : null));
					int pageDir = getPageDirection();
					// Direction 0 makes the left spine lower and 1 makes the right spine lower.
					// Any other value leaves both null, so the page gets no CFIs and no bookmark
					// squares.
					switch (pageDir) {
					case 0:
						mLowerSpine = leftSpine;
						mHigherSpine = rightSpine;
						break;
					case 1:
						mLowerSpine = rightSpine;
						mHigherSpine = leftSpine;
						break;
					default:
						mLowerSpine = null;
						mHigherSpine = null;
						break;
					}
					if (mLowerSpine != null) {
						mLowerCfi = String.format(Locale.US, "epubcfi(%s)", mLowerSpine.getCfiStep());
					} else {
						mLowerCfi = null;
					}
					if (mHigherSpine != null) {
						mHigherCfi = String.format(Locale.US, "epubcfi(%s)", mHigherSpine.getCfiStep());
					} else {
						mHigherCfi = null;
					}
					
					setSvTapArea(leftSpine, rightSpine);
				}
				// Added last, so bookmark squares follow the audio and link areas in mTapAreas.
				setBookMarkArea();
			} else {
				mSvPage = null;
				mLowerCfi = null;
				mHigherCfi = null;
				mLowerSpine = null;
				mHigherSpine = null;
			}
		}

		/**
		 * Each square is mBookmarkSize wide and sits at a top outer corner of its viewport; the
		 * trailing argument is 1 for a right corner and 0 for a left one. A page without a CFI
		 * gets no square. E.g. a viewport whose right edge is 1000 at top 100, with size 96, gets
		 * a right square spanning 904..1000 by 100..196.
		 */
		private void setBookMarkArea() {
			if (centerViewport != null) {
				Logger2.logD(new Object[]{getViewType()});
				switch (getPageDirection()) {
				case 0:
					if (!TextUtils.isEmpty(mLowerCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								centerViewport.right - getBookmarkSize(SvPageDataFactory.this),
								centerViewport.top,
								centerViewport.right,
								centerViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mLowerSpine,
								mBookmarkCallback,
								1));
					}
					break;
				case 1:
					if (!TextUtils.isEmpty(mLowerCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								centerViewport.left,
								centerViewport.top,
								centerViewport.left + getBookmarkSize(SvPageDataFactory.this),
								centerViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mLowerSpine,
								mBookmarkCallback,
								0));
					}
					break;
				}
			} else {
				// Two-page view: the lower page's square goes on whichever side the direction gave
				// it and the higher page's on the other. If the single view lacks a center bitmap,
				// this branch runs with both side rects null and adds nothing.
				switch (getPageDirection()) {
				case 0:
					if (leftViewport != null && !TextUtils.isEmpty(mLowerCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								leftViewport.left,
								leftViewport.top,
								leftViewport.left + getBookmarkSize(SvPageDataFactory.this),
								leftViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mLowerSpine,
								mBookmarkCallback,
								0));
					}
					if (rightViewport != null && !TextUtils.isEmpty(mHigherCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								rightViewport.right - getBookmarkSize(SvPageDataFactory.this),
								rightViewport.top,
								rightViewport.right,
								rightViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mHigherSpine,
								mBookmarkCallback,
								1));
					}
					break;
				case 1:
					if (leftViewport != null && !TextUtils.isEmpty(mHigherCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								leftViewport.left,
								leftViewport.top,
								leftViewport.left + getBookmarkSize(SvPageDataFactory.this),
								leftViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mHigherSpine,
								mBookmarkCallback,
								0));
					}
					if (rightViewport != null && !TextUtils.isEmpty(mLowerCfi)) {
						mTapAreas.add(SvAreaBookmark.newInstance(
								rightViewport.right - getBookmarkSize(SvPageDataFactory.this),
								rightViewport.top,
								rightViewport.right,
								rightViewport.top + getBookmarkSize(SvPageDataFactory.this),
								mLowerSpine,
								mBookmarkCallback,
								1));
					}
					break;
				}
			}
		}
		
		@Override
		public String getTocUrl() {
			return null;
		}
		
		@Override
		public void cleanup() {
			// Takes the page lock so cleanup waits for a caller holding it; afterwards isValid is
			// false, so get runs update before reuse.
			lock();
			bValid = false;
			mSvPage.cleanup();
			unlock();
		}
		
		@Override
		public void lock() {
			try {
				mSemaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void unlock() {
			mSemaphore.release();
		}

		@Override
		public Bitmap getBitmap() {
			Bitmap bitmap = Bitmap.createBitmap(getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this), conf);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(kBackgroundColor, PorterDuff.Mode.SRC_OVER);
			{
				getPaint(SvPageDataFactory.this).reset();
				getPaint(SvPageDataFactory.this).setFilterBitmap(true);
				if (mSvPage.getCenterSpine() != null) {
					Bitmap bmp = mSvPage.getCenterSpine().getBitmap();
					if (bmp != null) {
						IEpubViewport viewport = getViewport();
						RectF dst = viewport.getCenterViewport();
						if (dst != null) {
							Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
							canvas.drawBitmap(bmp, src, dst, getPaint(SvPageDataFactory.this));
						}
					}
				} else {
					boolean bDrawLeft = false;
					ISpine leftSpine = mSvPage.getLeftSpine();
					if (leftSpine != null) {
						Bitmap bmp = leftSpine.getBitmap();
						RectF dst = this.getViewport().getLeftViewport();
						if (bmp != null && dst != null) {
							Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
							canvas.drawBitmap(bmp, src, dst, getPaint(SvPageDataFactory.this));
							bDrawLeft = true;
						}
					}
					boolean bDrawRight = false;
					ISpine rightSpine = mSvPage.getRightSpine();
					if (rightSpine != null) {
						Bitmap bmp = rightSpine.getBitmap();
						RectF dst = this.getViewport().getRightViewport();
						if (bmp != null && dst != null) {
							Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
							canvas.drawBitmap(bmp, src, dst, getPaint(SvPageDataFactory.this));
							bDrawRight = true;
						}
					}
					
					{
						getPaint(SvPageDataFactory.this).reset();
						getPaint(SvPageDataFactory.this).setColor(Color.WHITE);
						getPaint(SvPageDataFactory.this).setStyle(Paint.Style.FILL_AND_STROKE);

						// fill the side of a missing page with white
						if ((bDrawLeft == false) && (!isFirstPage()) && (!isLastPage())) {
							RectF rv1 = getViewport().getRightViewport();
							RectF rectTemp_RightFill = new RectF(
								getScreenWidth(SvPageDataFactory.this) - rv1.right,
								rv1.top,
								getScreenWidth(SvPageDataFactory.this)/2,
								rv1.bottom);
							canvas.drawRect(rectTemp_RightFill, getPaint(SvPageDataFactory.this));
						}
						if ((bDrawRight == false) && (!isFirstPage()) && (!isLastPage())) {
							// Mirrors the left viewport onto the right half: a left viewport
							// spanning 60..500 on a 1000px screen fills 500..940.
							RectF lv1 = getViewport().getLeftViewport();
							RectF rectTemp_RightFill = new RectF(
								getScreenWidth(SvPageDataFactory.this)/2,
								lv1.top,
								getScreenWidth(SvPageDataFactory.this) - lv1.left,
								lv1.bottom);
							canvas.drawRect(rectTemp_RightFill, getPaint(SvPageDataFactory.this));
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		public String getLowerPageTopCfi() {
			return mLowerCfi;
		}

		@Override
		public int getLowerPageNum() {
			return (mLowerSpine != null) ? mLowerSpine.getPageNumber(): 0;
		}

		@Override
		public int getHigherPageNum() {
			return (mHigherSpine != null) ? mHigherSpine.getPageNumber(): 0;
		}

		@Override
		public String getHigherPageTopCfi() {
			return mHigherCfi;
		}

		@Override
		public int getErrorCode() {
			return 0;
		}

		@Override
		public int getBookmarkPosition() {
			return mBookmarkPosition;
		}

		@Override
		public int getViewType() {
			return mViewType;
		}

		@Override
		public IEpubViewport getViewport() {
			// Returns a fresh view on each call; its getters read the fields when called, so they
			// show later setViewport results, and they hand out the page's own RectF objects.
			IEpubViewport pagePos = new IEpubViewport() {

				@Override
				public ViewportType getViewportType() {
					return (mViewType != 0) ? ViewportType.Double : ViewportType.Single;
				}

				@Override
				public RectF getLeftViewport() {
					return leftViewport;
				}

				@Override
				public RectF getRightViewport() {
					return rightViewport;
				}

				@Override
				public RectF getCenterViewport() {
					return centerViewport;
				}
			};
			return pagePos;
		}

		@Override
		public String getLowerBookmarkText() {
			return null;
		}

		@Override
		public String getHigherBookmarkText() {
			return null;
		}

		public boolean hitTest(String dateTime) {
			return false;
		}

		@Override
		public int getCurrentPageNumber() {
			// Prefers the lower spine's number, falls back to the higher one, and gives 0 when
			// neither exists.
			if (mLowerSpine != null) {
				return mLowerSpine.getPageNumber();
			} else if (mHigherSpine != null) {
				return mHigherSpine.getPageNumber();
			} else {
				return 0;
			}
		}

		@Override
		public ISvPage getSvPage() {
			return mSvPage;
		}

		@Override
		public List<ISvArea> getSvTapAreas() {
			return mTapAreas;
		}

		@Override
		public boolean isInitialInfo() {
			return false;
		}

		@Override
		public boolean getLowerPageHasBookmark() {
			return bLowBookmark;
		}

		@Override
		public boolean getHigherPageHasBookMark() {
			return bHighBookmark;
		}

		@Override
		public IEpubPageInfo getPageInfo() {
			return this;
		}

		@Override
		public String getSpineIdRef() {
			return null;
		}

		@Override
		public int getHistoryLength() {
			return 0;
		}

		@Override
		public boolean isFirstPage() {
			return bFirstPage;
		}

		@Override
		public boolean isLastPage() {
			return bLastPage;
		}

		@Override
		public List<IEpubTapArea> getTapAreas() {
			return null;
		}

		@Override
		public List<String> getLowerPageBookmarkCfiList() {
			return null;
		}

		@Override
		public List<String> getHigherPageBookmarkCfiList() {
			return null;
		}

		@Override
		public Bitmap getImageData() {
			return null;
		}

		/**
		 * Read from the package on every call; 0 and 1 choose which side holds the lower page, and
		 * updateBookMarkPosition treats -1 as having no direction.
		 */
		@Override
		public int getPageDirection() {
			return mEpubPackage.getDirection();
		}
		
		@Override
		public int getStartIndex() {
			return 0;
		}

		@Override
		public int getEndIndex() {
			return 0;
		}
		
		@Override
		public String getNextPageCfi() {
			return null;
		}

		@Override
		public boolean hasAudioControl() {
			return false;
		}

		@Override
		public boolean isValid() {
			return bValid;
		}

		@Override
		public void setValid(boolean valid) {
			bValid = valid;
		}

		/**
		 * Lays out a single page and clears the two-page rectangles. For a null or recycled
		 * bitmap, centerViewport keeps its previous value; only the recycled case is logged.
		 */
		public void setViewport(Bitmap bitmap, int pageOption) {
			leftViewport = null;
			rightViewport = null;
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					RectF rect;
					// Option 1 centers within half the width when the book option is 1 and
					// otherwise fits the whole screen. Option 2 fits the width and option 3 the
					// height, both anchored at the top-left. Any other value fits the whole
					// screen.
					switch (pageOption) {
					case 1:
						if (mBookOption == 1) {
							rect = calcViewportCenter(
									bitmap.getWidth(), bitmap.getHeight(),
									getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this));
						} else {
							rect = calcViewport(
								bitmap.getWidth(), bitmap.getHeight(),
								getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this));
						}
						break;
					case 2:
						rect = calcViewportAsOmfVertical(
								bitmap.getWidth(), bitmap.getHeight(),
								getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this));
						break;
					case 3:
						rect = calcViewportAsOmfHorizontal(
								bitmap.getWidth(), bitmap.getHeight(),
								getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this));
						break;
					default:
						rect = calcViewport(
							bitmap.getWidth(), bitmap.getHeight(),
							getScreenWidth(SvPageDataFactory.this), getScreenHeight(SvPageDataFactory.this));
						break;
					}
					
					// bPageFrame starts false, so the 1px inset on each side applies only when it
					// is set.
					if (bPageFrame) {
						rect.left += 1;
						rect.right -= 1;
						rect.top += 1;
						rect.bottom -= 1;
					}
					
					// Reuses the existing RectF, so references handed out earlier through
					// getViewport see the new bounds.
					if (centerViewport == null) {
						centerViewport = new RectF();
					}
					centerViewport.set(rect);
				} else {
					Logger2.logD(new Object[0]);
				}
			}
		}
		
		public RectF calcViewportAsOmfHorizontal(float srcWidth, float srcHeight, int destWidth, int destHeight) {
			// Scales to the screen height only, so a wide page can run past the right edge:
			// 800x1200 on a 1920px-high screen scales by 1.6 to 1280x1920 at the origin.
			float omfFitWidth = destHeight / srcHeight;
			return new RectF(0, 0, srcWidth * omfFitWidth, srcHeight * omfFitWidth);
		}

		public RectF calcViewportAsOmfVertical(float srcWidth, float srcHeight, int destWidth, int destHeight) {
			// Scales to the screen width only: 800x1200 on a 1080px-wide screen scales by 1.35 to
			// 1080x1620, which can run past the bottom.
			float omfFitWidth = destWidth / srcWidth;
			return new RectF(0, 0, srcWidth * omfFitWidth, srcHeight * omfFitWidth);
		}

		// scales to fit half the screen width, then centers on the full screen
		public RectF calcViewportCenter(float srcWidth, float srcHeight, int destWidth, int destHeight) {
			// destWidth / 2 is integer division before the float divide. E.g. on a 2000x1200
			// screen, an 800x1200 page has scaleW 1.25 and scaleH 1.0, so it stays 800x1200 and
			// spans x 600..1400.
			float scaleW = destWidth / 2 / srcWidth;
			float scaleH = destHeight / srcHeight;
			float scale = (scaleW < scaleH) ? scaleW : scaleH;
			float width = srcWidth * scale;
			float height = srcHeight * scale;
			return new RectF((destWidth - width)/2, (destHeight - height)/2, (destWidth + width)/2, (destHeight + height)/2);
		}

		/**
		 * Splits at rightFirst, the floored half, so an odd width gives the right half the extra
		 * pixel: with width 1081 the left half spans 0..540 and the right half 540..1081. A
		 * missing side is sized from the other bitmap, so both rects get set.
		 */
		public void setViewport(Bitmap bitmapLower, Bitmap bitmapHigher) {
			centerViewport = null;
			
			int rightFirst = (getScreenWidth(SvPageDataFactory.this) / 2);
			int leftFirst = getScreenWidth(SvPageDataFactory.this) - rightFirst;
			
			// A recycled bitmap leaves its side's rect unchanged; on first layout that is an empty
			// RectF.
			if (leftViewport == null) {
				leftViewport = new RectF();
			}
			if (bitmapLower != null) {
				if (!bitmapLower.isRecycled()) {
					// isAtLeft false places the left page flush against the center line.
					RectF rect = calcViewport(bitmapLower.getWidth(), bitmapLower.getHeight(),
							rightFirst, getScreenHeight(SvPageDataFactory.this), false);

					if (bPageFrame) {
						rect.left += 1;
						rect.top += 1;
						rect.bottom -= 1;
					}
					leftViewport.set(rect);
				} else {
					Logger2.logD(new Object[0]);
				}
			} else if (bitmapHigher != null) {
				RectF rect = calcViewport(bitmapHigher.getWidth(), bitmapHigher.getHeight(),
						rightFirst, getScreenHeight(SvPageDataFactory.this), false);
				leftViewport.set(rect);
			}

			if (rightViewport == null) {
				rightViewport = new RectF();
			}
			if (bitmapHigher != null) {
				if (!bitmapHigher.isRecycled()) {
					// isAtLeft true lays the page out from x 0; the shift by rightFirst then moves
					// it against the center line in the right half.
					RectF rect = calcViewport(bitmapHigher.getWidth(), bitmapHigher.getHeight(),
							leftFirst, getScreenHeight(SvPageDataFactory.this), true);
					rect.left += rightFirst;
					rect.right += rightFirst;
					
					if (bPageFrame) {
						rect.right -= 1;
						rect.top += 1;
						rect.bottom -= 1;
					}
					rightViewport.set(rect);
				} else {
					Logger2.logD(new Object[0]);
				}
			} else if (bitmapLower != null) {
				RectF rect = calcViewport(bitmapLower.getWidth(), bitmapLower.getHeight(),
						leftFirst, getScreenHeight(SvPageDataFactory.this), true);
				rect.left += rightFirst;
				rect.right += rightFirst;
				rightViewport.set(rect);
			}
		}

		/**
		 * Fits the page in a box newLeft wide and newTop high, centered vertically; isAtLeft true
		 * puts it at x 0, false flush with the box's right edge. E.g. 600x900 in 540x1200 scales
		 * by 0.9 to 540x810, spanning y 195..1005.
		 */
		public RectF calcViewport(float srcWidth, float srcHeight, int newLeft, int newTop, boolean isAtLeft) {
			float scaleW = (newLeft/srcWidth);
			float scaleH = newTop/srcHeight;
			float scale = (scaleW < scaleH) ? scaleW : scaleH;
			float width = srcWidth * scale;
			float height = srcHeight * scale;
			return (isAtLeft) ?
					new RectF(0, (newTop - height)/2, width, (newTop + height)/2) :
						new RectF(newLeft - width, (newTop - height)/2, newLeft, (newTop + height)/2);
		}

		/**
		 * Fits and centers the page in the box: 1200x800 on 1080x1920 scales by 0.9 to 1080x720,
		 * spanning y 600..1320.
		 */
		public RectF calcViewport(float srcWidth, float srcHeight, int destWidth, int destHeight) {
			float scaleW = (destWidth/srcWidth);
			float scaleH = destHeight/srcHeight;
			float scale = (scaleW < scaleH) ? scaleW : scaleH;
			float width = srcWidth * scale;
			float height = srcHeight * scale;
			return new RectF((destWidth - width)/2, (destHeight - height)/2, (destWidth + width)/2, (destHeight + height)/2);
		}
		
		/**
		 * Each area is given the center viewport to place itself in. An element that is both audio
		 * and link yields two areas.
		 */
		private void setSvTapArea(ISpine spine) {
			if (spine == null || centerViewport == null) {
				return;
			}

			List<IAreaElement> elements = spine.getAreaElementList();
			for (IAreaElement area : elements) {
				if (area instanceof IAudioElement) {
					mTapAreas.add(SvAreaAudio.newInstance(mEpubPackage, (IAudioElement)area, centerViewport, getContext(SvPageDataFactory.this)));
				}
				if (area instanceof ILinkElement) {
					mTapAreas.add(SvAreaLink.newInstance(mEpubPackage, (ILinkElement)area, centerViewport, getContext(SvPageDataFactory.this)));
				}
			}
		}

		/**
		 * Same per side; a side with no spine adds nothing.
		 */
		private void setSvTapArea(ISpine spineLeft, ISpine spineRight) {
			if (spineLeft != null && leftViewport != null) {
				List<IAreaElement> elements = spineLeft.getAreaElementList();
				for (IAreaElement area : elements) {
					if (area instanceof IAudioElement) {
						mTapAreas.add(SvAreaAudio.newInstance(mEpubPackage, (IAudioElement)area, leftViewport, getContext(SvPageDataFactory.this)));
					}

					if (area instanceof ILinkElement) {
						mTapAreas.add(SvAreaLink.newInstance(mEpubPackage, (ILinkElement)area, leftViewport, getContext(SvPageDataFactory.this)));
					}
				}
			}
			if (spineRight != null && rightViewport != null) {
				List<IAreaElement> elements = spineRight.getAreaElementList();
				for (IAreaElement area : elements) {
					if (area instanceof IAudioElement) {
						mTapAreas.add(SvAreaAudio.newInstance(mEpubPackage, (IAudioElement)area, rightViewport, getContext(SvPageDataFactory.this)));
					}

					if (area instanceof ILinkElement) {
						mTapAreas.add(SvAreaLink.newInstance(mEpubPackage, (ILinkElement)area, rightViewport, getContext(SvPageDataFactory.this)));
					}
				}
			}
		}

		/**
		 * Instance field initializers run before the constructor body, so this callback is already
		 * set when setBookMarkArea passes it. A tap flips the spine's mark in the store and
		 * returns true even without a store; the page's own flags change only on its next update.
		 */
		private ISvAreaBookmark.ICallback mBookmarkCallback = new ISvAreaBookmark.ICallback() {
			@Override
			public boolean onTap(ISpine spine) {
				if (mMarkupStore != null) {
					boolean bookmarkOn = mMarkupStore.isMarked(spine);
					Logger2.logD(new Object[]{bookmarkOn});
					mMarkupStore.mark(spine, !bookmarkOn);
				}
				return true;
			}
		};

		/**
		 * Validity is cleared while the flags are reread and set at the end. Without a markup
		 * store, the flags and position keep their earlier values, but the page is still marked
		 * valid. In the single view only the center spine counts.
		 */
		@Override
		public void update() {
			bValid = false;
			if (mPageIndex != -1) {
				if (mMarkupStore != null) {
					ISpine spine;
					if ((spine = mSvPage.getCenterSpine()) != null) {
						bLowBookmark = mMarkupStore.isMarked(spine);
						bHighBookmark = false;
					} else {
						bLowBookmark = false;
						bHighBookmark = false;
						if (mLowerSpine != null) {
							bLowBookmark = mMarkupStore.isMarked(mLowerSpine);
						}
						if (mHigherSpine != null) {
							bHighBookmark = mMarkupStore.isMarked(mHigherSpine);
						}
					}
					updateBookMarkPosition();
				}
			}
			bValid = true;
		}
		
		public void updateBookMarkPosition() {
			// indexed by [direction][single(0)/double(1)][lower marked][higher marked]
			final int[][][][] mbookMarkArray = {
					{{{0x00,0x00},{0x02,0x02}},{{0x00,0x02},{0x01,0x03}}},
					{{{0x00,0x00},{0x01,0x01}},{{0x00,0x01},{0x02,0x03}}}
					};
			mBookmarkPosition = 0;
			
			// -1 leaves the position at 0 and is checked first, since it would be an invalid index
			// into the table.
			if (getPageDirection() == -1) {
				return;
			}
			
			// 0 selects the single-page rows and 1 the two-page rows.
			int ffflg = (centerViewport != null) ? 0x00 : 0x01;

			// higherPageFlag carries the lower page's mark and fills the third index. E.g. with
			// direction 0, two pages and only the lower page marked, [0][1][1][0] gives 0x01, the
			// left side, where direction 0 puts the lower page.
			int higherPageFlag =  (bLowBookmark) ? 0x01 : 0x00;
			int lowerPageFlag =  (bHighBookmark) ? 0x01 : 0x00;
			mBookmarkPosition = mbookMarkArray[getPageDirection()][ffflg][higherPageFlag][lowerPageFlag];
		}

		@Override
		public void updateBookmark(boolean lowerMarked, boolean higherMarked) {
		}
		
		@Override
		public String toString(){
			// Used by the creation log in createPageData.
			return String.format(Locale.US, "index:%d valid:%b", mPageIndex, bValid);
		}

		public static RectF getCenterViewport2(SvPageData obj) {
			return obj.centerViewport;
		}

		public static RectF getLeftViewport2(SvPageData obj) {
			return obj.leftViewport;
		}

		public static int getViewTypeValue(SvPageData obj) {
			return obj.mViewType;
		}

		public static RectF getRightViewport2(SvPageData obj) {
			return obj.rightViewport;
		}
		
	}

	/**
	 * Static accessors return the factory's current fields; SvPageData reads the screen size,
	 * paint, bookmark size and context through them, so values changed by reset reach later calls.
	 */
	public static ISvMarkupStore getMarkupStore(SvPageDataFactory obj) {
		return obj.mMarkupStore;
	}

	public static Paint getPaint(SvPageDataFactory obj) {
		return obj.mPaint;
	}

	public static int getScreenHeight(SvPageDataFactory obj) {
		return obj.mScreenHeight;
	}

	public static int getScreenWidth(SvPageDataFactory obj) {
		return obj.mScreenWidth;
	}

	public static IEpubPackage getEpubPackage(SvPageDataFactory obj) {
		return obj.mEpubPackage;
	}
	
	public static float getBookmarkSize(SvPageDataFactory obj) {
		return obj.mBookmarkSize;
	}
	
	public static int getBookOption(SvPageDataFactory obj) {
		return obj.mBookOption;
	}

	public static Context getContext(SvPageDataFactory obj) {
		return obj.mContext;
	}

}
