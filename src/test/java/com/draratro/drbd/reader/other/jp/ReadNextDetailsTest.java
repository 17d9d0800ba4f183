package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadNextOrReadPrevDetailsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in user, from the program's start: the page a free book's paid-version button opens (read next / read
 * previous details) shows the item the store serves, with its buttons worded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadNextDetailsTest {

  @Test
  public void showsTitleAuthorPriceDescriptionAndWordedButtons() throws Exception {
    AppStart.host();
    AppStart.signIn("token-readnext");
    // The site root is the API base without its webapi part, e.g. ".../webapi/" becomes ".../".
    String site = AppStart.store.baseUrl().replace("/webapi/", "/");
    // The price arrives zero-padded as "0550" and is expected on screen as "550".
    AppStart.store.addListItem("item", "{\"authors\":[{\"authorNm\":\"Anna Author\"}],\"contentsDetail\":{\"aid\":\"AID02\","
        + "\"contentsNm\":\"Paid Volume Two\",\"fileSize\":\"2097152\",\"rsThumbnail\":\"\",\"priceIncludeTax\":\"0550\","
        + "\"titleExplanationLong\":\"The second volume.\",\"fileNm\":\"BT0002.epub\",\"paidVersionAid\":\"\"},"
        + "\"detailURL\":\"" + site + "store/item/AID02\",\"sampleURL\":\"" + site + "store/sample/AID02\","
        + "\"mainURL\":\"\",\"appDownloadForDevice\":{\"isDownloadMain\":false}}");
    AppStart user = new AppStart();
    Activity home = user.run(AppStart.launcherIntent(), 30);
    // the intent the paid-version button of a free book's details starts (ItemDetailsFragment)
    home.startActivity(new Intent(home, ReadNextOrReadPrevDetailsActivity.class).putExtra("intentFrom", "BookInfoPaidVer")
        .putExtra("AID", "AID02").putExtra("Source", "bookinfo_paidver"));
    Activity details = user.start(user.nextStarted());
    for (int i = 0; i < 3; i++) AppStart.settle();

    // The loading message is hidden once the item has been shown.
    assertFalse("the loading text gives way", AppStart.visible(details.findViewById(R.id.textView_msg)));
    int[] shown = {R.id.textview_title, R.id.textview_author, R.id.textview_total_price, R.id.textview_description};
    String[] expected = {"Paid Volume Two", "Anna Author", "550", "The second volume."};
    for (int i = 0; i < shown.length; i++) {
      TextView view = details.findViewById(shown[i]);
      assertEquals(expected[i], AppStart.text(view).trim());
      assertTrue(expected[i] + " has room on screen", AppStart.visible(view));
    }
    assertTrue(AppStart.visible(details.findViewById(R.id.button_hybrid_reservation_details_trial_reading)));
    assertTrue(AppStart.visible(details.findViewById(R.id.button_hybrid_reservation_details_add_to_favourite)));
    // The buttons are paired with the strings by index; read and read online are checked for their
    // wording only, not for being visible.
    int[] buttons = {R.id.button_hybrid_reservation_details_trial_reading, R.id.button_hybrid_reservation_details_read,
        R.id.button_hybrid_reservation_details_read_online, R.id.button_hybrid_reservation_details_add_to_favourite};
    int[] words = {R.string.STR_TRIAL_READING, R.string.read, R.string.STR_READ_ONLINE, R.string.STR_ADD_TO_FAVORITES};
    for (int i = 0; i < buttons.length; i++) {
      assertEquals(details.getString(words[i]), AppStart.text(details.findViewById(buttons[i])));
    }
  }
}
