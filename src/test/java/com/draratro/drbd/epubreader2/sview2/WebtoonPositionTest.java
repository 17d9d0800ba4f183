package com.draratro.drbd.epubreader2.sview2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reading position in a webtoon: the image under a scroll position, as its CFI with the
 * offset into it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebtoonPositionTest {

  @Test
  public void scrollPositionBecomesTheCfiOfTheImageUnderItWithItsOffset() {
    Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
    // The bridge is a shared instance, so it is reset to keep metrics from other tests out.
    bridge.resetAll();
    bridge.setImageCount(2);
    bridge.setImageMetrics(0, 100, 1000, 1, "/6/2");
    bridge.setImageMetrics(1, 100, 2000, 1, "/6/4");

    // 1500 lies 500 past the first image's 1000, which is 25% into the second image's 2000. Hence
    // /6/4 with :25.00.
    assertEquals("epubcfi(/6/4@0.00:25.00)", bridge.absPosToCfiString(1500));
    // A fraction of 0.5 prints as 50.00.
    assertEquals("epubcfi(/6/2@0.00:50.00)", bridge.buildCftString(0, 0.5f));
  }
}
