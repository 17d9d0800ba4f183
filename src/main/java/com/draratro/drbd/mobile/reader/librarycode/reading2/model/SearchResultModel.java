/*
 * Describes one search hit: a start location, an end location and the matched text. equals and
 * hashCode compare all three, with null checks, and equals accepts any ISearchResultModel and
 * reads it through the interface getters. compareTo orders hits by the page position of their
 * start location.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ILocationModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces.ISearchResultModel;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.HashBuilder;

public class SearchResultModel
  implements ISearchResultModel
{
  public ILocationModel locationStart;
  public ILocationModel locationEnd;
  public String matchedText;
  
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (!(paramObject instanceof ISearchResultModel)) {
      return false;
    }
    ISearchResultModel localISearchResultModel = (ISearchResultModel)paramObject;
    // This check and the one below it make two null start locations equal, and a null and a
    // non-null one unequal; the end location and the text follow the same pattern.
    if ((locationStart != null) && (!locationStart.equals(localISearchResultModel.getLocationStart()))) {
      return false;
    }
    if ((locationStart == null) && (localISearchResultModel.getLocationStart() != null)) {
      return false;
    }
    if ((locationEnd != null) && (!locationEnd.equals(localISearchResultModel.getLocationEnd()))) {
      return false;
    }
    if ((locationEnd == null) && (localISearchResultModel.getLocationEnd() != null)) {
      return false;
    }
    if ((matchedText != null) && (!matchedText.equals(localISearchResultModel.getMatchedText()))) {
      return false;
    }
    // When it gets here, a non-null text has already passed the equality check, so the result is
    // false only when this text is null and the other is not.
    return (matchedText != null) || (localISearchResultModel.getMatchedText() == null);
  }
  
  public ILocationModel getLocationEnd()
  {
    return locationEnd;
  }
  
  public ILocationModel getLocationStart()
  {
    return locationStart;
  }
  
  public String getMatchedText()
  {
    return matchedText;
  }
  
  public int getPageNumber()
  {
    // Requires locationStart to be set; otherwise this throws NullPointerException.
    return locationStart.getIntrinsicPage();
  }
  
  public int hashCode()
  {
    HashBuilder localHashBuilder = new HashBuilder();
    // A null location adds 0 to the hash, which fits equals treating two null locations as equal.
    int i = 0;
    if (locationStart != null) {
      i = locationStart.hashCode();
    }
    localHashBuilder.append(i);
    int j = 0;
    if (locationEnd != null) {
      j = locationEnd.hashCode();
    }
    localHashBuilder.append(j);
    localHashBuilder.append(matchedText);
    return localHashBuilder.toHash();
  }
  
  public void setLocationEnd(ILocationModel paramILocationModel)
  {
    locationEnd = paramILocationModel;
  }
  
  public void setLocationStart(ILocationModel paramILocationModel)
  {
    locationStart = paramILocationModel;
  }
  
  public void setMatchedText(String paramString)
  {
    matchedText = paramString;
  }
  
  public int compareTo(ISearchResultModel paramISearchResultModel)
  {
    // Double.MIN_VALUE is the smallest positive double, not the most negative one, so a missing
    // start location sorts just above position 0. With this hit at 0.5 and the other's start null,
    // compare(0.5, 4.9e-324) gives 1, so this hit sorts after it.
    double d1 = Double.MIN_VALUE;
    if ((paramISearchResultModel != null) && (paramISearchResultModel.getLocationStart() != null)) {
      d1 = paramISearchResultModel.getLocationStart().getPagePosition();
    }
    double d2 = Double.MIN_VALUE;
    if (locationStart != null) {
      d2 = locationStart.getPagePosition();
    }
    // Compares this hit against the other, so hits sort in ascending page position.
    return Double.compare(d2, d1);
  }
}
