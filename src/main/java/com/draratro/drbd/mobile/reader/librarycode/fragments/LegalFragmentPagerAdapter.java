/*
 * Pager adapter for the two legal pages, the license agreement first and the software license
 * second. Both are created once in the constructor, and getItem always returns those same
 * instances. Page titles come from each page's LegalFragmentInterface.getTitle using the stored
 * context.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class LegalFragmentPagerAdapter
  extends FragmentPagerAdapter
{
  public final Context context;
  public final ArrayList<Fragment> fragments = new ArrayList<>();
  
  public LegalFragmentPagerAdapter(FragmentManager paramFragmentManager, int paramInt, Context paramContext)
  {
    super(paramFragmentManager, paramInt);
    this.context = paramContext;
    this.fragments.add(new LegalEulaFragment());
    this.fragments.add(new LegalSoftwareLicenseFragment());
  }
  
  @Override
  public int getCount()
  {
    return this.fragments.size();
  }
  
  @Override
  public Fragment getItem(int paramInt)
  {
    // Positions outside 0 to 1 throw IndexOutOfBoundsException from the list.
    return (Fragment)this.fragments.get(paramInt);
  }
  
  @Override
  public CharSequence getPageTitle(int paramInt)
  {
    // Every page in the list must implement LegalFragmentInterface, or this cast fails.
    return ((LegalFragmentInterface)getItem(paramInt)).getTitle(this.context);
  }
}
