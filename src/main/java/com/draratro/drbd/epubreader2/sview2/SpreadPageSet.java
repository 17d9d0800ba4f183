package com.draratro.drbd.epubreader2.sview2;

import android.content.Context;

import com.draratro.drbd.epubreader2.sview2.renderer.SpreadCenter;
import com.draratro.drbd.epubreader2.sview2.renderer.SpreadLeftRight;
import com.draratro.drbd.epubreader2.sview2.renderer.SpreadPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups a book's pages into spreads. Pages are added in reading order; commit pairs them: a
 * centre page stands alone, a page on the leading side (left for page direction 0, right
 * otherwise) opens a spread and a page on the trailing side closes it, and a page with no side
 * given fills the open spread or opens one. Each page learns its spread through setSpreadPage.
 */
public class SpreadPageSet implements ISpreadPageSet {
    private final Context mContext;
    private final List<ISv2PageData> mPages = new ArrayList<>();
    private final List<SpreadPage> mSpreads = new ArrayList<>();

    private SpreadPageSet(Context context) {
        mContext = context;
    }

    public static ISpreadPageSet newInstance(Context context) {
        return new SpreadPageSet(context);
    }

    @Override
    public void add(ISv2PageData pageData) {
        mPages.add(pageData);
    }

    @Override
    public void commit() {
        SpreadPage last = null;
        ISv2PageData open = null;
        for (ISv2PageData page : mPages) {
            // Direction is read per page, so leading and trailing sides can differ between pages.
            boolean leftToRight = page.getPageDirection() == 0;
            int leading = leftToRight ? ISv2PageData.kSpreadLeft : ISv2PageData.kSpreadRight;
            int trailing = leftToRight ? ISv2PageData.kSpreadRight : ISv2PageData.kSpreadLeft;
            int spread = page.getSpread();
            if (spread == ISv2PageData.kSpreadCenter) {
                if (open != null) {
                    // An open page gets a spread of its own before the centre page, so the spreads
                    // keep reading order.
                    last = pair(open, null, last);
                    open = null;
                }
                // Each spread is built with the previous one.
                last = SpreadCenter.newInstance(mContext, page, last);
                mSpreads.add(last);
            } else if (spread == leading) {
                // Two leading pages in a row: the earlier one gets a spread alone.
                if (open != null) {
                    last = pair(open, null, last);
                }
                open = page;
            } else if (spread == trailing || open != null) {
                last = pair(open, page, last);
                open = null;
            } else {
                // A page with no side and nothing open opens a spread.
                open = page;
            }
        }
        if (open != null) {
            // The last open page becomes a half spread; nothing follows it, so the result is not
            // kept.
            pair(open, null, last);
        }
    }

    /** A left/right spread of a leading page and a trailing page, either of which may be absent. */
    private SpreadPage pair(ISv2PageData lead, ISv2PageData trail, SpreadPage prev) {
        // One of the two may be null but not both; every caller passes at least one page.
        ISv2PageData any = lead != null ? lead : trail;
        SpreadPage spread;
        if (any.getPageDirection() == 0) {
            spread = SpreadLeftRight.newInstance(mContext, lead, trail, prev);
        } else {
            // For right-to-left the leading page goes in the second argument and the trailing page
            // in the first.
            spread = SpreadLeftRight.newInstance(mContext, trail, lead, prev);
        }
        mSpreads.add(spread);
        return spread;
    }

    @Override
    public void cleanup() {
        // Each commit appends to mSpreads and only cleanup empties it; pages must be added again
        // afterwards.
        for (SpreadPage spread : mSpreads) {
            spread.cleanup();
        }
        mSpreads.clear();
        mPages.clear();
    }
}
