/*
 * This test feeds MediaUtil2 one page whose viewport meta ends in ", " and passes if parse returns
 * without throwing; it makes no assertions. Every collaborator is a dynamic proxy built by stub,
 * which answers named methods from a map and defaults the rest. The package returns the page's
 * stream, and the spine leads to a media item with the page's package path.
 */
package com.draratro.drbd.epubreader2.opf;

import com.draratro.drbd.epubreader2.IEpubPackage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a page's layout from its XHTML. */
@RunWith(RobolectricTestRunner.class)
public class MediaUtil2Test {

  @Test
  public void aViewportEndingInACommaAndASpaceIsRead() {
    // Nothing follows the last comma and space in the viewport content, so the reader meets an
    // empty item after width=device-width.
    String page = "<html><head><meta name='viewport' content='width=device-width, '/></head><body/></html>";
    IEpubPackage.IStreamInfo stream = stub(IEpubPackage.IStreamInfo.class,
        Map.of("getStream", new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
    IEpubPackage pkg = stub(IEpubPackage.class, Map.of("getStream", stream));
    IMedia media = stub(IMedia.class, Map.of("getPackagePath", "OEBPS/page.xhtml"));
    ISpine spine = stub(ISpine.class, Map.of("getMedia", media));

    MediaUtil2.newInstance(pkg, stub(IMediaTable.class, Map.of())).parse(spine);
  }

  /**
   * Answers are keyed by method name only, so overloads share one answer, and the same object
   * comes back on every call. A second read of the stream therefore finds it already consumed.
   * Unlisted int and boolean methods return 0 and false, because a proxy returning null for a
   * primitive throws.
   */
  private static <T> T stub(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
            : method.getReturnType() == int.class ? Integer.valueOf(0)
            : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
  }
}
