/*
 * These tests drive the Sv2WebtoonUniqueDataBridge singleton, which holds image metrics and the
 * scroll position shared by every caller. Each test therefore calls resetAll before setting its
 * own metrics. The first two tests turn positions into CFI strings with a percentage offset. The
 * third sets a scroll position and reads the current page through the renderer's
 * EpubPageInfoForWebtoon, reached by reflection.
 */
package com.draratro.drbd.epubreader2.sview2;

import static org.junit.Assert.assertEquals;

import com.draratro.drbd.epubreader2.IEpubPageInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Locale;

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
    bridge.resetAll();
    bridge.setImageCount(2);
    // Image 0 covers 0 to 1000 and image 1 covers 1000 to 3000. Position 1500 is therefore 500
    // into image 1's 2000, which is 25.00.
    bridge.setImageMetrics(0, 100, 1000, 1, "/6/2");
    bridge.setImageMetrics(1, 100, 2000, 1, "/6/4");

    assertEquals("epubcfi(/6/4@0.00:25.00)", bridge.absPosToCfiString(1500));
    // A fraction of 0.5 of image 0 is written as 50.00.
    assertEquals("epubcfi(/6/2@0.00:50.00)", bridge.buildCftString(0, 0.5f));
  }

  @Test
  public void offsetKeepsAPointUnderACommaDecimalLocale() {
    Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
    bridge.resetAll();
    bridge.setImageCount(1);
    // Position 375 in a 1000-long image is 37.50. German formatting would print 37,50, which is
    // why the CFI must not follow the default locale.
    bridge.setImageMetrics(0, 100, 1000, 1, "/6/2");
    Locale saved = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      assertEquals("epubcfi(/6/2@0.00:37.50)", bridge.absPosToCfiString(375));
    } finally {
      // The default locale is restored even on failure, so later tests don't run in German
      // formatting.
      Locale.setDefault(saved);
    }
  }

  @Test
  public void scrolledToTheEndTheLastScreenIsTheLastPage() throws Exception {
    // Three images of one screen each: 3000 long with 1000 high screens gives pages 1 to 3.
    Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
    bridge.resetAll();
    bridge.setRealScreenHeight(1000);
    bridge.setScaleFactor(1.0f);
    bridge.setImageCount(3);
    for (int i = 0; i < 3; i++) {
      bridge.setImageMetrics(i, 100, 1000, 1, "/6/" + (2 * i + 2));
    }
    // This scrolls to the top of image 2, position 2000. From there the 1000-high screen shows the
    // last third of the 3000-long strip.
    bridge.setAbsolutePositionWithIndex(2, 0.0f);

    // The first page's data, as the renderer hands it to the page info.
    ISv2PageData firstPage = (ISv2PageData) Proxy.newProxyInstance(
        ISv2PageData.class.getClassLoader(), new Class<?>[] {ISv2PageData.class},
        (proxy, method, args) -> method.getName().equals("getPageNumber") ? Integer.valueOf(1)
            : method.getReturnType() == int.class ? Integer.valueOf(0)
            : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    Constructor<?> pageInfo = Class.forName("com.draratro.drbd.epubreader2.sview2.renderer.EpubPageInfoForWebtoon")
        .getDeclaredConstructor(ISv2PageData.class);
    pageInfo.setAccessible(true);

    // The page data says page 1, but the page info must report 3. The current page comes from the
    // bridge's scroll position, not from the data handed in.
    assertEquals(3, ((IEpubPageInfo) pageInfo.newInstance(firstPage)).getCurrentPageNumber());
  }
}
