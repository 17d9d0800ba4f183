/*
 * A region made of rectangles: a point lies inside when any rectangle contains it, so an empty
 * region contains nothing.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RegionModel
{
  public final ArrayList<RectF> areas = new ArrayList();
  
  public boolean contains(float paramFloat1, float paramFloat2)
  {
    Iterator localIterator = areas.iterator();
    while (localIterator.hasNext()) {
      if (((RectF)localIterator.next()).contains(paramFloat1, paramFloat2)) {
        return true;
      }
    }
    return false;
  }
  
  public List<RectF> getAreas()
  {
    // Returns the live list, so changes made by the caller change the region.
    return areas;
  }
  
  public void setAreas(List<RectF> paramList)
  {
    // The rectangles are added to the existing list while the RectF objects themselves are shared;
    // passing null leaves the region empty.
    areas.clear();
    if (null != paramList) {
      areas.addAll(paramList);
    }
  }
}
