package com.draratro.drbd.epubreader2.opf;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rectangle an element's style places it in: left and top, then width and height from there. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {
  private static final String STYLE = "left:10px; top:20px; width:100px; height:50px";

  @Test
  public void aStyleGivesTheRectangleItPlaces() {
    assertEquals(new RectF(10, 20, 110, 70), ParseUtils.getRectFromStyle(STYLE));
  }

  @Test
  public void aStyleAppliedToARectangleEndsItAtLeftPlusWidthAndTopPlusHeight() {
    assertEquals(new RectF(10, 20, 110, 70), ParseUtils.applyStyle(new RectF(), STYLE));
  }
}
