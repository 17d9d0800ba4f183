package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import app.resources.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.GlobalSettingsActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebLoginActivity;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account screens a user reaches by taps: Settings' list to Sign out, the sign-in-again screen, the sign-in screen's banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountScreensTest {

  @Test
  public void settingsListLeadsToSignOut() throws Exception {
    AppStart.host();
    AppStart user = new AppStart();
    Activity home = user.run(AppStart.launcherIntent(), 30);
    assertEquals(HomeActivity.class, home.getClass());
    AppNetworkPreferencesIf.getInstance().setStringValue("login", "success"); // the state a sign-in leaves

    Menu menu = shadowOf(home).getOptionsMenu();
    // The settings item is chosen through the options menu the screen shows, as a tap on it would.
    home.onOptionsItemSelected(menu.findItem(ViewIds.actionbar_preference));
    AppStart.settle();
    Activity settings = user.start(user.nextStarted());
    assertEquals(GlobalSettingsActivity.class, settings.getClass());
    AppStart.settle();
    ListView list = settings.findViewById(android.R.id.list);
    // The row is found among the adapter's items by its label. getChildAt(row) then relies on that
    // row being among the views laid out on screen, which the visibility check asserts.
    int row = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if ("Sign out".equals(list.getAdapter().getItem(i))) row = i;
    }
    assertTrue(AppStart.visible(list.getChildAt(row)));
    list.performItemClick(list.getChildAt(row), row, row);
    AppStart.settle();

    Activity details = user.start(user.nextStarted());
    AppStart.settle();
    Button signOut = details.findViewById(ViewIds.signoutButton);
    assertTrue(AppStart.visible(signOut));
    assertEquals("Sign out", signOut.getText().toString());
  }

  @Test
  public void anExpiredTokenShowsTheSignInAgainScreen() throws Exception {
    AppStart.host();
    Context app = RuntimeEnvironment.getApplication();
    // The EULA is accepted and notifications granted before the start, so the run does not stop at
    // those screens on its way to the token check.
    app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    AppPreferencesIf.getInstance().setStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION, version); // no upgrade
    // The saved token is marked expired, which is what is expected to bring up the sign-in-again
    // screen.
    AppPreferencesIf.getInstance().setBoolValue("tokenExpired", true);

    AppStart user = new AppStart();
    user.run(AppStart.launcherIntent(), 30);
    // The sign-in screen is looked up among all shown activities, since by the end it has finished
    // and the run has moved past it.
    Activity signIn = user.shown.stream().filter(a -> a instanceof WebLoginActivity).findFirst().get();
    assertEquals("Sign in", ((Button) signIn.findViewById(ViewIds.reloginbtn)).getText().toString());
    assertEquals(77, shadowOf(signIn).getResultCode()); // the user tapped "Go to library" on it
  }

  @Test
  public void aBannerTheStoreAddsShowsOnSignIn() throws Exception {
    AppStart.host();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 600 by 150 image. Its width, read back on the sign-in screen, tells the store's banner
    // apart from the screen's own logo.
    ImageIO.write(new BufferedImage(600, 150, BufferedImage.TYPE_INT_RGB), "png", png);
    // The banner is added to the store before the run, so the sign-in screen can fetch it.
    AppStart.store.addSignInBanner(png.toByteArray());

    AppStart user = new AppStart();
    user.run(AppStart.launcherIntent(), 30);
    Activity signIn = user.shown.stream().filter(a -> a instanceof WebLoginActivity).findFirst().get();
    // Layer 1 of the logo's transition is the drawable it changes to, and the banner is expected
    // there.
    TransitionDrawable logo = (TransitionDrawable) ((ImageView) signIn.findViewById(ViewIds.ReaderLogo)).getDrawable();
    assertEquals(600, ((BitmapDrawable) logo.getDrawable(1)).getBitmap().getWidth()); // the store config's banner
  }
}
