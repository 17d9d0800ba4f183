/*
 * Stand-in for ViewPagerIndicator's TitlePageIndicator (the library is not served): a plain view
 * that draws the title of the pager's current page in the middle and the titles of the pages
 * beside it at the edges, and selects a page when its title is tapped. Titles come from the
 * pager's adapter when it is a TitleProvider, else from getPageTitle. Page changes are handed on
 * to the listener set with setOnPageChangeListener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private boolean mSelectedBold;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(15 * context.getResources().getDisplayMetrics().scaledDensity);
        mPaint.setColor(0xFF000000);
    }

    public void setViewPager(ViewPager viewPager, int initialPosition) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(initialPosition);
        mCurrentPage = initialPosition;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setSelectedBold(boolean selectedBold) {
        mSelectedBold = selectedBold;
        invalidate();
    }

    public void setTextSize(float textSize) {
        mPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    private String titleOf(int position) {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter instanceof TitleProvider) {
            return ((TitleProvider) adapter).getTitle(position);
        }
        CharSequence title = adapter.getPageTitle(position);
        return title == null ? "" : title.toString();
    }

    private int pageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0 || mCurrentPage >= count) {
            return;
        }
        int width = getWidth();
        float y = getPaddingTop() - mPaint.getFontMetrics().ascent;
        mPaint.setTypeface(mSelectedBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(titleOf(mCurrentPage), width / 2f, y, mPaint);
        mPaint.setTypeface(Typeface.DEFAULT);
        if (mCurrentPage > 0) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(titleOf(mCurrentPage - 1), getPaddingLeft(), y, mPaint);
        }
        if (mCurrentPage < count - 1) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(titleOf(mCurrentPage + 1), width - getPaddingRight(), y, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (event.getX() < third && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > 2 * third && mCurrentPage < pageCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
