package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentLayoutTest {

  @Test
  public void loadingScreenInflatesWithTheViewsItLooksUp() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LoadingFragment fragment = LoadingFragment.newInstance("Opening the book", false);
    // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

    View root = fragment.getView();
    View message = root.findViewById(ViewIds.message);
    assertTrue(message instanceof TextView);
    assertEquals("Opening the book", ((TextView) message).getText().toString());
    // The pageImage lookup must find an ImageView, the type the fragment uses.
    assertTrue(root.findViewById(ViewIds.pageImage) instanceof ImageView);
  }

  @Test
  public void fixedStringNumbersNameTheirResources() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // the holders carry numbers of their own; res/values/public.xml must keep each on its name
    assertEquals("STR_OK", activity.getResources().getResourceEntryName(ResourceIds.STR_OK));
    // A mismatch here means public.xml assigned this number to a different resource name.
    assertEquals("STR_MSG_NETWORK_UNAVAILABLE",
        activity.getResources().getResourceEntryName(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
  }
}
