/*
 * These tests check how BitmapPool sizes page images, using proxies instead of a real book.
 * spines() builds a spine list whose list methods run on a real ArrayList, and each spine reports
 * its own index and a 1000 x 1000 viewport. The spine marked unreadable has no viewport. stub()
 * gives a package and media that answer getMediaTypeId with 1 and defaults elsewhere. Each test
 * loads from spine 0 and reads the results back through getInfo.
 */
package com.draratro.drbd.epubreader2.sview2;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.IMedia;
import com.draratro.drbd.epubreader2.opf.ISpine;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sizing of the pooled page images in byte-count mode (the webtoon reading).
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {

  @Test
  public void anImageFarOverTheByteLimitGetsTheSampleSizeThatFitsIt() {
    BitmapPool pool = new BitmapPool();
    // In byte-count mode each image is capped at 100000 bytes.
    pool.limitByBytesCount();
    pool.setMaxBytesCount(100000);

    // 1000 x 1000 x 4 bytes: a quarter side is 250000 bytes, an eighth 62500.
    pool.load(stub(IEpubPackage.class), spines(1, -1), 0);

    // The full image is 4000000 bytes; sample size 2 gives 500 x 500 x 4 = 1000000, still over the
    // cap. Size 8 is the first with room, at 62500 bytes.
    assertEquals(8, pool.getInfo(0).getSampleSize());
    assertEquals(62500, pool.getInfo(0).getByteCount());
  }

  @Test
  public void loadShrinksPagesWhoseTotalExceedsThePoolSize() {
    BitmapPool pool = new BitmapPool();
    pool.limitByBytesCount();
    // With a 6000000-byte pool, the two full pages (8000000 bytes together) do not fit. Only their
    // sum is checked, so the test does not fix how the shrinking is split between them.
    pool.setMaxPoolSize(6000000);

    // Two pages of 4000000 bytes each.
    pool.load(stub(IEpubPackage.class), spines(2, -1), 0);

    assertEquals(5000000, pool.getInfo(0).getByteCount() + pool.getInfo(1).getByteCount());
  }

  @Test
  public void aPageWhoseImageCannotBeReadKeepsTheLaterPagesInTheirPlaces() {
    // This test uses the pool's default mode, without limitByBytesCount.
    BitmapPool pool = new BitmapPool();

    // The middle page has no viewport, and the package gives no stream to read its size from.
    pool.load(stub(IEpubPackage.class), spines(3, 1), 0);

    // Page 1's size cannot be read, yet the third entry still reports spine index 2, so a failed
    // page does not shift the entries after it.
    assertEquals(2, pool.getInfo(2).getSpineIndex());
  }

  private static ISv2SpineList spines(int count, int unreadable) {
    List<ISpine> list = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      final int index = i;
      list.add((ISpine) Proxy.newProxyInstance(ISpine.class.getClassLoader(), new Class<?>[] {ISpine.class},
          (proxy, method, args) -> {
            switch (method.getName()) {
              // Each call builds a new media stub.
              case "getImageMedia": return stub(IMedia.class);
              case "getSpineIndex": return index;
              case "getViewport": return index == unreadable ? null : new RectF(0, 0, 1000, 1000);
              default: return defaultOf(method);
            }
          }));
    }
    return (ISv2SpineList) Proxy.newProxyInstance(ISv2SpineList.class.getClassLoader(),
        new Class<?>[] {ISv2SpineList.class},
        (proxy, method, args) -> method.getDeclaringClass().isAssignableFrom(ArrayList.class)
            ? method.invoke(list, args) : defaultOf(method));
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> method.getName().equals("getMediaTypeId") ? 1 : defaultOf(method));
  }

  private static Object defaultOf(Method method) {
    Class<?> type = method.getReturnType();
    // Proxies cannot return null for a primitive return type without a NullPointerException, so
    // int and boolean get 0 and false.
    return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
  }
}
