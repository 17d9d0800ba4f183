/*
 * Base class for settings screens. It keeps a name string id set by subclasses and a shown index,
 * which is saved under "lastShownIndex" and restored in onCreate. onCreateView prepares
 * localInflater, a copy of the given inflater themed with the settings style. Subclasses call
 * super and then inflate their own layouts through it.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.StyleIds;

public class GlobalSettingsBaseFragment
  extends SonyBaseFragment
{
  public LayoutInflater localInflater;
  public int resourceId;
  /**
   * Starts at 0; a restored Bundle missing the key also gives 0, the default of getInt.
   */
  public int shownIndex = 0;
  
  public final int getNameResourceId()
  {
    return this.resourceId;
  }
  
  public final int getShownIndex()
  {
    return this.shownIndex;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    if (paramBundle != null) {
      setShownIndex(paramBundle.getInt("lastShownIndex"));
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // The ContextThemeWrapper applies the settings theme only to views inflated through
    // localInflater, leaving the activity's theme unchanged.
    this.localInflater = paramLayoutInflater.cloneInContext(new ContextThemeWrapper(getParentActivity(), StyleIds.ReaderTheme_Settings));
    return super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("lastShownIndex", getShownIndex());
  }
  
  public void setResourceId(int paramInt)
  {
    this.resourceId = paramInt;
  }
  
  public final void setShownIndex(int paramInt)
  {
    this.shownIndex = paramInt;
  }
}
