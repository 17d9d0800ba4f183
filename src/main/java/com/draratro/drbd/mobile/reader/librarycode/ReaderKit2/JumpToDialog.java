/*
 * Shows a dialog whose ViewPager tabs hold the TOC and, depending on content type, bookmark and
 * highlight lists, each a child fragment for the same content path. onCreateDialog reads the path
 * and drops the title bar. DialogFragment runs it before onCreateView, so the path is set when the
 * adapter creates pages. onCreateView picks the tab count from the attached activity before
 * setting the adapter, then labels the tabs, and onActivityCreated sizes the window. Pausing the
 * dialog asks the activity to hide the TOC.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.Tab;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.views.HorizontalSwipeViewPager;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * TOC dialog fragment with contents, bookmarks and highlights tabs.
 */
public class JumpToDialog extends DialogFragment implements ViewPager.OnPageChangeListener {

    /**
     * Set in onAttach only when the host implements IReaderKitActivity.
     */
    public IReaderKitActivity readerActivity;

    /**
     * Starts at 3 and is lowered in onCreateView before setAdapter, because the adapter's getCount
     * returns it.
     */
    public int tabCount = 3;

    /**
     * Read from arguments in onCreateDialog and passed to every tab fragment.
     */
    public String contentPath;
    public TabLayout tabLayout = null;

    public JumpToDialog() {
        // Required empty public constructor
    }

    /**
     * fragment instantiate method
     *
     * @param contentPath current locating package path
     * @param markupId markup uri
     * @return JumpToDialog instance
     */
    public static JumpToDialog newInstance(@NonNull String contentPath, @NonNull String markupId) {
        // The content path goes under "content_path", which onCreateDialog reads, and the markup
        // id under "markup_uri".
        JumpToDialog frag = new JumpToDialog();
        Bundle args = new Bundle();
        args.putString("content_path", contentPath);
        args.putString("markup_uri", markupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IReaderKitActivity) {
            readerActivity = (IReaderKitActivity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.jumpto_dialog, container);

        tabLayout = v.findViewById(ViewIds.tab_layout);

        if (readerActivity != null) {
            // Example: fixed webtoon content gives 1 tab (contents), other fixed content gives 2
            // (contents, bookmarks), and anything else keeps 3.
            if (readerActivity.isFixedContent()) {
                if (readerActivity.isWebtoonContent()) {
                    tabCount = 1;
                } else {
                    tabCount = 2;
                }
            }
        }
        // Set up the ViewPager with the sections adapter.
        HorizontalSwipeViewPager viewPager = v.findViewById(ViewIds.pager);
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // setupWithViewPager creates one tab per adapter page, so getTabAt indices run from 0 to
        // tabCount - 1.
        tabLayout.setupWithViewPager(viewPager);

        Tab tab = tabLayout.getTabAt(0);
        tab.setText(ResourceIds.STR_CONTENTS);
        tab.setIcon(DrawableIds.ic_menu_contents);
        // Tab 1 is labeled only for non-webtoon content, and tab 2 only when the content is also
        // not fixed.
        if (!readerActivity.isWebtoonContent()) {
            tab = tabLayout.getTabAt(1);
            tab.setText(ResourceIds.STR_BOOKMARKS);
            tab.setIcon(DrawableIds.ic_menu_bookmarks);
            if (!readerActivity.isFixedContent()) {
                tab = tabLayout.getTabAt(2);
                tab.setText(ResourceIds.STR_HIGHLIGHTS);
                tab.setIcon(DrawableIds.ic_menu_highlights);
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set dialog size
        double widthScale = 0.8;
        double heightScale = 0.8;

        Dialog dialog = getDialog();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = (int)(metrics.widthPixels * widthScale);
        int height = (int)(metrics.heightPixels * heightScale);
        layoutParams.width = width;
        layoutParams.height = height;
        // Replaces the MATCH_PARENT layout set in onCreateDialog.
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * The page change callbacks are registered but do nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        contentPath = args.getString("content_path");

        IReaderApplication app = (IReaderApplication)getContext().getApplicationContext();

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before content is added, so this runs on the freshly
        // created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        return dialog;
    }

    /**
     * hide the TOC when the dialog pauses
     */
    @Override
    public void onPause() {
        super.onPause();

        IReaderKitActivity activity = readerActivity;
        if (activity != null) {
            // Closes the TOC through the activity whenever the dialog pauses, for example when the
            // app goes to the background.
            activity.showToc(false);
        }
    }

    /**
     * This class provides fragment object for PagerAdapter in TabLayout
     * A pager adapter that returns a fragment corresponding to
     * one of the Toc/Bookmark/Highlight sections.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            // 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
            super(fm, 0);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * This method is called when the tab in the layout will be created
         * (included fragment object creation for the section tabs)
         */
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the TOC. Positions 1 and 2 are markup lists whose second argument
            // equals the tab position, matching the bookmarks and highlights tabs.
            switch (position) {
                case 0:
                    return EpubTocFragment.newInstance(contentPath);
                case 1:
                    return MarkupListFragment.newInstance(contentPath, 1);
                case 2:
                    return MarkupListFragment.newInstance(contentPath, 2);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No page titles; onCreateView sets each tab's text and icon directly.
            return null;
        }
    }
}
