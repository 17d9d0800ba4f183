/*
 * Builds the ordered list of displayable pages from spines, giving each new page the next id from
 * 0 and recording a page number from the spines added. A page is either a single centre spine with
 * a page option or a left/right pair. Lookups by spine index, first/last checks and the CFI of a
 * page's lower-numbered side are all answered from the stored spines.
 */
package com.draratro.drbd.epubreader2.opf;

import java.util.ArrayList;
import java.util.Locale;

import logging.Logger2;

/**
 * ページ並びを保持するList
 */
class SvPageList extends ArrayList<ISvPage> implements ISvPageList
{
	/**
	 * Id for the next page; it rises by one on each add, so ids follow insertion order.
	 */
	private int mLastPageId;
	/**
	 * Set from the page number of the most recently added spine or spine pair; the single-spine
	 * adds assign it directly without comparing to the previous value.
	 */
	private int mMaxPageNumber;

	private SvPageList()
	{
		mLastPageId = 0;
		mMaxPageNumber = 0;
	}

	public static ISvPageList newInstance()
	{
		return new SvPageList();
	}

	/**
	　* Pageを追加する
	　* @param spine spine
	　*/
	@Override
	public void add(ISpine spine)
	{
		// A spread value of 3 is logged as "center" and gives a page with option 1; any other
		// value gives option 0.
		Object[] fmt = {
				mLastPageId,
				spine.getSpineIndex(),
				spine.getSpread() == 3 ? "center" : "none"
		};
		Logger2.log(fmt);

		super.add(new SvPage(mLastPageId, spine, spine.getSpread() == 3));
		mLastPageId++;
		
		mMaxPageNumber = spine.getPageNumber();
	}

	/**
	 * OMF専用のためのpage生成 (page option 3)
     */
	@Override
	public void addAsOmfHorizontal(ISpine spine)
	{
		Object[] fmt = {
				mLastPageId,
				spine.getSpineIndex()
		};
		Logger2.log(fmt);

		// Passes 3, which the option constructor stores as option 3; addAsOmfVertical passes 2
		// instead.
		super.add(new SvPage(mLastPageId, spine, 3));
		mLastPageId++;
		
		mMaxPageNumber = spine.getPageNumber();
	}

	/**
	 * OMF専用のためのpage生成 (page option 2)
     */
	@Override
	public void addAsOmfVertical(ISpine spine)
	{
		Object[] fmt = {
				mLastPageId,
				spine.getSpineIndex()
		};
		Logger2.log(fmt);

		super.add(new SvPage(mLastPageId, spine, 2));
		mLastPageId++;
		
		mMaxPageNumber = spine.getPageNumber();
	}

	/**
	　* PageListのMaxのページ番号を返す
	　* @return 整数の値が返る
	　*/
	@Override
	public int getMaxPageNumber()
	{
		return mMaxPageNumber;
	}

	/**
	 * 指定された Spine番号が含まれるPageを先頭から検索する.
	 *
	 * @param spineNumber 指定Spine番号
	 * @return 該当Page (見つからなければnull)
	 */
	@Override
	public ISvPage getPageBySpineId(int spineNumber)
	{
		// Pages are scanned in order and the first match wins; a page with a centre spine is
		// matched only on that spine, and its left and right spines are ignored.
		for (ISvPage page : this) {
			// centerがあればcenterだけを見る
			if (page.getCenterSpine() != null) {
				if (page.getCenterSpine().getSpineIndex() == spineNumber) {
					return page;
				}
			}
			// 左右のどちらかが指定項目なら
			else if (page.getLeftSpine() != null && page.getLeftSpine().getSpineIndex() == spineNumber) {
				return page;
			} else if (page.getRightSpine() != null && page.getRightSpine().getSpineIndex() == spineNumber) {
				return page;
			}
		}

		return null;
	}

	/**
	　* Pageを追加する
	　*/
	@Override
	public void add(ISpine left, ISpine right)
	{
		Object[] fmt = {
				mLastPageId,
				(left != null ? left.getSpineIndex() : -1),
				(right != null ? right.getSpineIndex() : -1)
		};
		Logger2.log(fmt);

		super.add(new SvPage(mLastPageId, left, right));
		mLastPageId++;
		
		// 左右の大きい方の値で更新する
		if (left != null) {
			// With a left spine the value is replaced outright; without one, the previous value is
			// kept and the right number replaces it only if larger. Example: left 7, right 8 gives
			// 8.
			mMaxPageNumber = left.getPageNumber();
		}
		if (right != null) {
			int num = right.getPageNumber();
			if (num > mMaxPageNumber) {
				mMaxPageNumber = num;
			}
		}
	}

	public class SvPage implements ISvPage
	{
		private int		mPageId;
		private ISpine	mCenterSpine;
		private ISpine	mLeftSpine;
		private ISpine	mRightSpine;
		private	int		mPageOption;

		/**
		　* コンストラクタ(center)
		　*/
		public SvPage(int id, ISpine center, boolean setFullpage)
		{
			mPageId = id;
			mCenterSpine = center;
			mLeftSpine = null;
			mRightSpine = null;
			
			// setFullpage の有無によって値を設定します
			if (setFullpage) {
				mPageOption = 1;
			} else {
				mPageOption = 0;
			}
		}


		/**
		 * コンストラクタ(center) page option 指定
		 * @param id
		 * @param center
		 * @param vspread
		 */
		public SvPage(int id, ISpine center, int vspread)
		{
			mPageId = id;
			mCenterSpine = center;
			mLeftSpine = null;
			mRightSpine = null;
			
			// page optionを設定します
			if (vspread == 3) {
				mPageOption = 3;
			} else {
				// Any value other than 3, such as the 2 from addAsOmfVertical, stores option 2.
				mPageOption = 2;
			}
		}

		/**
		　* コンストラクタ
		　*/
		public SvPage(int id, ISpine left, ISpine right)
		{
			mPageId = id;
			mCenterSpine = null;
			mLeftSpine = left;
			mRightSpine = right;
			mPageOption = 0;
		}

		/**
		　* cleanup
		　*/
		@Override
		public void cleanup()
		{
			if (mCenterSpine != null) {
				mCenterSpine.cleanup();
			}
			if (mLeftSpine != null) {
				mLeftSpine.cleanup();
			}
			if (mRightSpine != null) {
				mRightSpine.cleanup();
			}
		}

		/** {@inheritDoc} */
		@Override
		public ISpine getCenterSpine()
		{
			return mCenterSpine;
		}

		/** {@inheritDoc} */
		@Override
		public int getHighPageNumber()
		{
			// Returns -1 when the page holds no spine; otherwise it returns the centre's number,
			// or the larger of left and right.
			int highNum = -1;
			if (mCenterSpine != null) {
				highNum = mCenterSpine.getPageNumber();
			}
			else {
				if (mLeftSpine != null) {
					highNum = mLeftSpine.getPageNumber();
				}
				if (mRightSpine != null) {
					int num = mRightSpine.getPageNumber();
					if (num > highNum) {
						highNum = num;
					}
				}
			}
			return highNum;
		}

		/** {@inheritDoc} */
		@Override
		public ISpine getLeftSpine()
		{
			return mLeftSpine;
		}

		/** {@inheritDoc} */
		@Override
		public int getLowPageNumber()
		{
			int lowNum = -1;
			if (mCenterSpine != null) {
				lowNum = mCenterSpine.getPageNumber();
			}
			else {
				if (mLeftSpine != null) {
					lowNum = mLeftSpine.getPageNumber();
				}
				if (mRightSpine != null) {
					int num = mRightSpine.getPageNumber();
					// -1 means there is no left spine, so a right spine alone supplies the value;
					// left 9 and right 8 gives 8.
					if (lowNum == -1 || num < lowNum) {
						lowNum = num;
					}
				}
			}
			return lowNum;
		}

		/** {@inheritDoc} */
		@Override
		public String getLowerCfi()
		{
			String cfiStep = null;
			
			if (mCenterSpine != null) {
				cfiStep = mCenterSpine.getCfiStep();
			} else {
				int lowLeftNum = -1;
				int lowRightNum = -1;
				String leftStep = null;
				String rightStep = null;

				if (mLeftSpine != null) {
					lowLeftNum = mLeftSpine.getPageNumber();
					leftStep = mLeftSpine.getCfiStep();
				}
				if (mRightSpine != null) {
					lowRightNum = mRightSpine.getPageNumber();
					rightStep = mRightSpine.getCfiStep();
				}
				// Picks the side with the smaller non-negative page number, a missing side
				// counting as -1. Left 4, right 5 picks left; no left, right 5 picks right; left
				// 5, right 5 picks right.
				if (lowLeftNum < lowRightNum ? lowLeftNum >= 0 : lowRightNum < 0) {
					cfiStep = leftStep;
				} else {
					cfiStep = rightStep;
				}
			}

			// Null when the chosen spine has no step or the page has no spines; otherwise a step
			// /6/2 becomes epubcfi(/6/2).
			if (cfiStep == null) {
				return null;
			}

			return String.format(Locale.US, "epubcfi(%s)", cfiStep);
		}

		/** {@inheritDoc} */
		@Override
		public int getPageId()
		{
			return mPageId;
		}
		
		/** {@inheritDoc} */
		@Override
		public int getPageOption()
		{
			return mPageOption;
		}

		/** {@inheritDoc} */
		@Override
		public ISpine getRightSpine()
		{
			return mRightSpine;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isFirstPage()
		{
			if (mPageId == 0) {
				return true;
			}
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isLastPage()
		{
			// Compared against the list's size at call time, so a page that was last stops being
			// last once another page is added.
			if (mPageId == (SvPageList.this.size() - 1)) {
				return true;
			}
			return false;
		}

		@Override
		public String toString()
		{
			int centerIndex = -1;
			int leftIndex = -1;
			int rightIndex = -1;
			if (mCenterSpine != null) {
				centerIndex = mCenterSpine.getSpineIndex();
			}
			if (mLeftSpine != null) {
				leftIndex = mLeftSpine.getSpineIndex();
			}
			if (mRightSpine != null) {
				rightIndex = mRightSpine.getSpineIndex();
			}
			return String.format(Locale.US, "pageId:%d, center:%d, left:%d, right:%d",
					mPageId, centerIndex, leftIndex, rightIndex);
		}
	}
}
