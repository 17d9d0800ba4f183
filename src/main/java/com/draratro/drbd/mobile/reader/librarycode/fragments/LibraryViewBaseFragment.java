/*
 * Shared base for library pages hosted in a view pager. onCreate reads the page's section, state,
 * index, grouping values and launch source from its argument bundle, and derives the name the
 * fragment reports. onAttach keeps the host when it is a pager activity. Focus changes with page
 * selection, and a focused page writes its title and subtitle into the pager activity's toolbar,
 * both when it is selected and when its activity is created.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

public abstract class LibraryViewBaseFragment extends SonyBaseFragment implements SonyFragmentInterface
{
	public int section;
	public int state;
	public String fragmentName = "";
	public String groupValue = null;
	public String groupType = null;
	public String groupDisplayName = null;
	public ArrayList itemList = null;	
	public String collectionName = null;
	public String itemDetailsBookId = null;
	public String bookInfoPath = null;
	public boolean readingView;
	public boolean legacyView;
	public boolean searchResultView;
	public int fragmentIndex;
	public boolean inFocus = false;	
	
	@Override
	public boolean isInFocus()
	{
		return inFocus;
	}
	
	/**
	 * Subclasses may override this to supply a subtitle; the default passes null to setSubtitle,
	 * so no subtitle text is shown.
	 */
	public String getSubtitle2()
	{
		return null;
	}
	
	/**
	 * A null title becomes empty. The toolbar is reached only when the host is a
	 * SonyViewPagerActivity, so other AppCompatActivity hosts skip the update without logging, and
	 * hosts that are not AppCompatActivity only log a warning.
	 */
	public final void updateTitle(final Activity activity)
	{
		String title = this.getTitle();
		
		if(title == null)
		{
			title = "";
		}
		
		LogAdapter.verbose("LibraryViewBaseFragment", "updateTitle -- Title:" + title);
		
		if(activity instanceof AppCompatActivity)
		{
			Toolbar toolbar = null;
			if (activity instanceof SonyViewPagerActivity)
			{
				SonyViewPagerActivity sonyActivity = (SonyViewPagerActivity)activity;
				toolbar = sonyActivity.getToolbar();
			}
			
			// the search action mode owns the toolbar while it is active
			if(toolbar != null && !ActionBarManager.getInstance().isInSearchActionMode())
			{
				toolbar.setTitle(title);
				toolbar.setSubtitle(this.getSubtitle2());
			}
		}
		else
		{
			LogAdapter.warn("LibraryViewBaseFragment", "updateTitle -- Not updating (sub)title. No AppCompatActivity found!");
		}
	}
	
	@Override
	public String getFragmentName()
	{
		return this.fragmentName;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LogAdapter.debug("LibraryViewBaseFragment", "onActivityCreated");
		if(this.isInFocus())
		{
			// parentActivity is assigned in onAttach only when the host is a
			// SonyViewPagerActivity.
			this.updateTitle(this.parentActivity);
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof SonyViewPagerActivity)
		{
			this.parentActivity = (AppCompatActivity) activity;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		Bundle bundle = getArguments();
		// Without arguments the defaults are section 99, state 7 and index 1. With a bundle, a
		// missing section or index reads as 0, but a missing state still falls back to 7.
		section = bundle != null ? bundle.getInt("LibView Section") : 99;
		state = bundle != null ? bundle.getInt("LibView State", 7)
				: 7;
		fragmentIndex = bundle != null ? bundle.getInt("Fragment Index")
				: 1;
				
		if(bundle != null)
		{
			this.groupValue = bundle.getString("Fragment Group Value");
			this.groupType = bundle.getString("Group Type");
			this.groupDisplayName  = bundle.getString("Group Display Name");
			this.collectionName =bundle.getString("Collection Name");
			this.itemDetailsBookId = bundle.getString("Item Details Book Id");
			this.bookInfoPath = bundle.getString("Path for Book Info");
			
			String launchedFrom = bundle.getString("launched.from");
			// Each flag compares the same launched.from value against a different constant, so at
			// most one can be true, and a missing value leaves all three false.
			this.readingView = "Reading View".equals(launchedFrom);
			this.legacyView = "legacy".equals(launchedFrom);
			this.searchResultView = "Search Result View".equals(launchedFrom);
		}
		
		// Precedence is the group display name, with an empty one replaced by the helper's name
		// for the group type, then the collection name. If neither is set, fragmentName keeps its
		// initial empty string.
		if(this.groupDisplayName != null)
		{
			this.fragmentName = this.groupDisplayName; 
			if(TextUtils.isEmpty(this.groupDisplayName))
			{
				this.fragmentName = DbQueryHelper.getEmptyGroupName(this.groupType);
			}
		}
		else if(this.collectionName != null)
		{
			this.fragmentName = this.collectionName; 
		}
	}

	@Override
	public void onPageDeselected(SonyActivity activity)
	{
		this.inFocus = false;
	}

	@Override
	public void onPageSelected(SonyActivity activity)
	{
		// The focus flag is set before the title update, and onActivityCreated checks the same
		// flag, so only the selected page writes to the toolbar.
		this.inFocus = true;
		
		this.updateTitle(activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
