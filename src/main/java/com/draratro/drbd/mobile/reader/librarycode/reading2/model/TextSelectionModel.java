/*
 * Holds the state of a text selection: the selected text, its start and end locations and touch
 * points, the highlight rectangles, the text orientation and a flipped flag. It also holds
 * textAreas, the rectangles that getTextArea searches to turn a point into a text rectangle. The
 * selection getters and setters, assign and clear are synchronized on the instance, while
 * textAreas, setTextAreas and getTextArea are not. assign copies another selection and clear
 * resets to an empty horizontal selection; clear runs from the constructor.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ILocationModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextSelectionModel
{
  public PointF endPoint;
  public ILocationModel startLocation;
  public String selectedText;
  public PointF startPoint;
  public boolean flipped;
  public ILocationModel endLocation;
  public List<RectF> selectedTextAreas;
  public ReadingEnums.TextOrientationEnum textOrientation;
  /**
   * clear does not reset this list, so it outlives clearing a selection; only setTextAreas and
   * assign replace it.
   */
  public List<RectF> textAreas = new ArrayList();
  
  public TextSelectionModel()
  {
    // Calling clear here makes selectedTextAreas start as an empty list and the orientation start
    // as Horizontal rather than null.
    clear();
  }
  
  private float calculateDistance(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
  {
    // Straight-line distance: from (0,0) to (3,4) it gives 5.
    return (float)Math.sqrt(Math.pow(paramFloat3 - paramFloat1, 2.0D) + Math.pow(paramFloat4 - paramFloat2, 2.0D));
  }
  
  /**
   * Gives 0 for a point inside the rectangle or on its edge. For the point (0,5) and a rectangle
   * spanning x 10 to 20 and y 0 to 10, the clamped point is (10,5), so the distance is 10.
   */
  private float calculateDistanceFromPointToRectangle(float paramFloat1, float paramFloat2, RectF paramRectF)
  {
    // clamp the point onto the rectangle and measure to that nearest point
    float f1 = paramFloat1;
    if (paramFloat1 < paramRectF.left) {
      f1 = paramRectF.left;
    } else if (paramFloat1 > paramRectF.right) {
      f1 = paramRectF.right;
    }
    float f2 = paramFloat2;
    if (paramFloat2 < paramRectF.top) {
      f2 = paramRectF.top;
    } else if (paramFloat2 > paramRectF.bottom) {
      f2 = paramRectF.bottom;
    }
    return calculateDistance(paramFloat1, paramFloat2, f1, f2);
  }
  
  /**
   * Only this instance's lock is held while the source's fields are read.
   */
  public synchronized void assign(TextSelectionModel paramTextSelectionModel)
  {
    // Assigning an object to itself does nothing.
    if (paramTextSelectionModel != this)
    {
      selectedText = paramTextSelectionModel.selectedText;
      textOrientation = paramTextSelectionModel.textOrientation;
      // Copies the list but shares the RectF objects in it; throws NullPointerException if the
      // source's list is null.
      ArrayList localArrayList = new ArrayList(paramTextSelectionModel.selectedTextAreas);
      selectedTextAreas = localArrayList;
      if (paramTextSelectionModel.startLocation != null) {
        // Locations are copied through createCopy rather than shared.
        startLocation = paramTextSelectionModel.startLocation.createCopy();
      } else {
        startLocation = null;
      }
      if (paramTextSelectionModel.endLocation != null) {
        endLocation = paramTextSelectionModel.endLocation.createCopy();
      } else {
        endLocation = null;
      }
      if (paramTextSelectionModel.startPoint != null)
      {
        // Fresh PointF objects keep this selection's points separate from the source's.
        startPoint = new PointF();
        startPoint.set(paramTextSelectionModel.startPoint);
      }
      else
      {
        startPoint = null;
      }
      if (paramTextSelectionModel.endPoint != null)
      {
        endPoint = new PointF();
        endPoint.set(paramTextSelectionModel.endPoint);
      }
      else
      {
        endPoint = null;
      }
      // A new list is built, so a list passed earlier to setTextAreas is not changed.
      textAreas = new ArrayList();
      textAreas.addAll(paramTextSelectionModel.textAreas);
      flipped = paramTextSelectionModel.flipped;
    }
  }
  
  public synchronized void clear()
  {
    selectedText = null;
    // A fresh list replaces the old one instead of emptying it, so a list a caller got from
    // getSelectedTextAreas keeps its contents.
    selectedTextAreas = new ArrayList();
    startLocation = null;
    endLocation = null;
    startPoint = null;
    endPoint = null;
    flipped = false;
    textOrientation = ReadingEnums.TextOrientationEnum.Horizontal;
  }
  
  public synchronized ILocationModel getEndLocation()
  {
    return endLocation;
  }
  
  public synchronized PointF getEndPoint()
  {
    return endPoint;
  }
  
  public synchronized boolean getFlipped()
  {
    return flipped;
  }
  
  public synchronized String getSelectedText()
  {
    return selectedText;
  }
  
  public synchronized List<RectF> getSelectedTextAreas()
  {
    return selectedTextAreas;
  }
  
  public synchronized ILocationModel getStartLocation()
  {
    return startLocation;
  }
  
  public synchronized PointF getStartPoint()
  {
    return startPoint;
  }
  
  /**
   * Searches in three steps. First, the first rectangle in list order that contains the point.
   * Failing that, and only when the tolerance (third argument) is positive, the nearest rectangle
   * on the point's row within the tolerance. Failing that, the nearest rectangle of any kind
   * within the tolerance. It returns null when nothing qualifies or when the tolerance is 0 or
   * less.
   */
  public RectF getTextArea(float paramFloat1, float paramFloat2, float paramFloat3)
  {
    Iterator localIterator1 = textAreas.iterator();
    while (localIterator1.hasNext())
    {
      RectF localRectF = (RectF)localIterator1.next();
      if (localRectF.contains(paramFloat1, paramFloat2)) {
        return localRectF;
      }
    }
    RectF localRectF1 = null;
    if (paramFloat3 > 0.0F)
    {
      // prefer the nearest area on the same line, then any area within range
      Iterator localIterator2 = textAreas.iterator();
      // Starts at Float.MAX_VALUE so the first rectangle within tolerance always wins.
      float f1 = 3.4028235E+38F;
      while (localIterator2.hasNext())
      {
        RectF localRectF2 = (RectF)localIterator2.next();
        // On the same row, the rectangle spans the point's y: top is included and bottom is not,
        // so the distance is just the horizontal gap. For the point (5,12) with tolerance 8, a
        // rectangle spanning x 10 to 20 and y 10 to 20 lies 5 away and is returned, and other rows
        // are never checked.
        if ((localRectF2.top <= paramFloat2) && (localRectF2.bottom > paramFloat2))
        {
          float f2 = calculateDistanceFromPointToRectangle(paramFloat1, paramFloat2, localRectF2);
          if ((f2 <= paramFloat3) && (f2 < f1))
          {
            f1 = f2;
            localRectF1 = localRectF2;
          }
        }
      }
      if ((localRectF1 != null) && (f1 <= paramFloat3)) {
        return localRectF1;
      }
      // Reached only when no rectangle on the point's row came within tolerance, so f1 is still
      // Float.MAX_VALUE.
      Iterator localIterator3 = textAreas.iterator();
      while (localIterator3.hasNext())
      {
        RectF localRectF3 = (RectF)localIterator3.next();
        float f3 = calculateDistanceFromPointToRectangle(paramFloat1, paramFloat2, localRectF3);
        if ((f3 <= paramFloat3) && (f3 < f1))
        {
          f1 = f3;
          localRectF1 = localRectF3;
        }
      }
    }
    return localRectF1;
  }
  
  public synchronized ReadingEnums.TextOrientationEnum getTextOrientation()
  {
    return textOrientation;
  }
  
  public synchronized void setEndLocation(ILocationModel paramILocationModel)
  {
    endLocation = paramILocationModel;
  }
  
  public synchronized void setEndPoint(PointF paramPointF)
  {
    endPoint = paramPointF;
  }
  
  public synchronized void setFlipped(boolean paramBoolean)
  {
    flipped = paramBoolean;
  }
  
  public synchronized void setSelectedText(String paramString)
  {
    selectedText = paramString;
  }
  
  public synchronized void setSelectedTextAreas(List<RectF> paramList)
  {
    selectedTextAreas = paramList;
  }
  
  public synchronized void setStartLocation(ILocationModel paramILocationModel)
  {
    startLocation = paramILocationModel;
  }
  
  public synchronized void setStartPoint(PointF paramPointF)
  {
    startPoint = paramPointF;
  }
  
  /**
   * Stores the list without copying it and without locking; a null list makes getTextArea throw
   * NullPointerException.
   */
  public void setTextAreas(List<RectF> paramList)
  {
    textAreas = paramList;
  }
  
  public synchronized void setTextOrientation(ReadingEnums.TextOrientationEnum paramTextOrientationEnum)
  {
    textOrientation = paramTextOrientationEnum;
  }
  
  public String toString()
  {
    // Leaves out selectedTextAreas, textAreas and textOrientation.
    return "TextSelection - selectedText:" + selectedText + " startPoint:" + startPoint + " endPoint:" + endPoint + " startLocation:" + startLocation + " endLocation:" + endLocation + " flipped:" + flipped;
  }
}
