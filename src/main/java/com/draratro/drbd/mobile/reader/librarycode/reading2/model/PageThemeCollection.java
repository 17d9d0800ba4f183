/*
 * Keeps an ordered list of page themes and lets each theme id in only once. Themes can be found by
 * id, by a case-insensitive name, or by looking up each theme's id as an Android string resource
 * and comparing that text. Every lookup scans the list from the start and returns the first match,
 * or null. getResourceIds gives back the ids in the order they were added.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;

public class PageThemeCollection
{
  /**
   * The list is public and mutable, so themes added to it directly skip the id check in add;
   * unique ids hold only for themes added through add.
   */
  public final ArrayList<PageThemeModel> themes = new ArrayList();
  
  public void add(PageThemeModel paramPageThemeModel)
  {
    // A theme whose id is already present is dropped without notice, so the first one added stays:
    // adding two themes with id 5 keeps only the first.
    if (!containsResourceId(paramPageThemeModel.getId())) {
      themes.add(paramPageThemeModel);
    }
  }
  
  public void clear()
  {
    themes.clear();
  }
  
  public boolean containsResourceId(int paramInt)
  {
    Iterator localIterator = themes.iterator();
    while (localIterator.hasNext()) {
      if (((PageThemeModel)localIterator.next()).getId() == paramInt) {
        return true;
      }
    }
    return false;
  }
  
  public PageThemeModel getByCommonName(String paramString)
  {
    Iterator localIterator = themes.iterator();
    while (localIterator.hasNext())
    {
      PageThemeModel localPageThemeModel = (PageThemeModel)localIterator.next();
      // A null argument matches nothing and returns null, and a theme with a null name never
      // matches, since equalsIgnoreCase(null) is false.
      if ((paramString != null) && (paramString.equalsIgnoreCase(localPageThemeModel.getName()))) {
        return localPageThemeModel;
      }
    }
    return null;
  }
  
  public PageThemeModel getByResourceId(int paramInt)
  {
    Iterator localIterator = themes.iterator();
    while (localIterator.hasNext())
    {
      PageThemeModel localPageThemeModel = (PageThemeModel)localIterator.next();
      if (localPageThemeModel.getId() == paramInt) {
        return localPageThemeModel;
      }
    }
    return null;
  }
  
  public PageThemeModel getByResourceName(Resources paramResources, String paramString)
  {
    Iterator localIterator = themes.iterator();
    while (localIterator.hasNext())
    {
      PageThemeModel localPageThemeModel = (PageThemeModel)localIterator.next();
      // Each id is passed to Resources.getString, which throws Resources.NotFoundException for an
      // id that is not a string resource.
      String str = paramResources.getString(localPageThemeModel.getId());
      if ((str != null) && (str.equalsIgnoreCase(paramString))) {
        return localPageThemeModel;
      }
    }
    return null;
  }
  
  public int[] getResourceIds()
  {
    // The array has one slot per theme, so an empty collection gives an empty array.
    int[] arrayOfInt = new int[themes.size()];
    PageThemeModel localPageThemeModel;
    for (int i = 0; i < themes.size(); i++)
    {
      localPageThemeModel = (PageThemeModel)themes.get(i);
      arrayOfInt[i] = localPageThemeModel.getId();
    }
    return arrayOfInt;
  }
}
