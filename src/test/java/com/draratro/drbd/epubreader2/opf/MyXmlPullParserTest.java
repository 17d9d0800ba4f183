package com.draratro.drbd.epubreader2.opf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class MyXmlPullParserTest {
  private static final String OPF = "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
      + "<metadata><dc:title>Book</dc:title></metadata><spine><itemref idref='c1'/></spine></package>";

  @Test
  public void parsesNamespacedOpfAndStopsWhenAsked() throws Exception {
    // The callback answers whether to stop. false lets the parse run to the end.
    XmlPullParser p = MyXmlPullParser.newInstance(() -> false);
    p.setInput(new StringReader(OPF));
    String title = null;
    while (p.next() != XmlPullParser.END_DOCUMENT) {
      if (p.getEventType() == XmlPullParser.START_TAG && "title".equals(p.getName())) {
        // The parser is namespace-aware: getName gives the local name "title", and the namespace
        // comes from the xmlns:dc declaration.
        assertEquals("http://purl.org/dc/elements/1.1/", p.getNamespace());
        title = p.nextText();
      }
    }
    assertEquals("Book", title);

    XmlPullParser quitting = MyXmlPullParser.newInstance(() -> true);
    quitting.setInput(new StringReader(OPF));
    try {
      // The very first next throws, so the stop is checked before any event is returned.
      quitting.next();
      fail("a parse the callback stops must not go on");
    } catch (XmlPullParserException expected) {
    }
  }
}
