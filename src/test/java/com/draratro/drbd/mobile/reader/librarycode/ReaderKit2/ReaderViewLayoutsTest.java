package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import com.draratro.drbd.epubreader2.IEpubNonLinearView;
import com.draratro.drbd.epubreader2.IEpubTocView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderViewLayoutsTest {

  @Test
  public void tocAndNonLinearLayoutsHoldTheViewsTheirFragmentsOpen() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LayoutInflater inflater = LayoutInflater.from(activity);
    // EpubTocFragment and EpubNonLinearFragment open their content only when these views
    // implement the reader's interfaces
    View toc = inflater.inflate(LayoutIds.fragment_epub_toc, null, false);
    assertTrue(toc.findViewById(ViewIds.epub_toc_view) instanceof IEpubTocView);
    View nonLinear = inflater.inflate(LayoutIds.fragment_epub_nonlinear, null, false);
    assertTrue(nonLinear.findViewById(ViewIds.epub_view) instanceof IEpubNonLinearView);
  }
}
