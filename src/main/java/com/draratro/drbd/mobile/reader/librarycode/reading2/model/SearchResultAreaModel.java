/*
 * Pairs one search result with the rectangles its text covers, so a point can be tested against
 * that result.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ISearchResultModel;

import java.util.Iterator;
import java.util.List;

public class SearchResultAreaModel
{
  public ISearchResultModel searchResultModel;
  public List<RectF> textAreas;
  
  /**
   * Leaves textAreas null, so contains throws NullPointerException until the field is set.
   */
  public SearchResultAreaModel() {}
  
  public SearchResultAreaModel(ISearchResultModel paramISearchResultModel, List<RectF> paramList)
  {
    searchResultModel = paramISearchResultModel;
    // The list is stored without a copy, so later changes the caller makes to it show here.
    textAreas = paramList;
  }
  
  public boolean contains(float paramFloat1, float paramFloat2)
  {
    Iterator localIterator = textAreas.iterator();
    while (localIterator.hasNext()) {
      if (((RectF)localIterator.next()).contains(paramFloat1, paramFloat2)) {
        return true;
      }
    }
    return false;
  }
  
  public ISearchResultModel getSearchResultModel()
  {
    return searchResultModel;
  }
  
  public List<RectF> getTextAreas()
  {
    return textAreas;
  }
}
