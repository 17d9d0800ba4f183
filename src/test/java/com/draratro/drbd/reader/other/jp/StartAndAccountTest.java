package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import app.resources.ResourceIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebLoginActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Starts of a returning user: after an upgrade of the app, and signing in where the store refuses the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndAccountTest {

  @Test
  public void anUpgradeFrom310RunsItsMigrations() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    // what version 3.10.0 left: its EULA accepted, its first run done, the library's update info shown
    EulaActivity.setEulaAccepted(app, true);
    Persistance.setFirstRunComplete(app);
    // 3.10.0 is the saved version the start compares with the installed one to pick its
    // migrations.
    AppPreferencesIf.getInstance().setStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION, "3.10.0");
    AppPreferencesIf.getInstance().setBoolValue("ShownLibraryUpdateInfo", true);

    // a new process: the launcher's Router is the first to start the app (the host's binding of the services started it)
    ReaderApp.getInstance().setInitialized(false);
    AppStart user = new AppStart();
    Activity shown = user.start(AppStart.launcherIntent());
    // The loop runs until the saved version changes, at most 20 rounds. Each round starts any
    // screen asked for, or else taps on through the current one.
    for (int i = 0; i < 20 && AppPreferencesIf.getInstance().getStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION).equals("3.10.0"); i++) {
      AppStart.settle();
      Intent next = user.nextStarted();
      if (next != null) {
        shown = user.start(next);
      } else if (AppPreferencesIf.getInstance().getStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION).equals("3.10.0")) {
        user.tapNext(shown); // the notification permission
      }
    }
    // After the migrations the saved version is the installed versionName. The EULA and
    // update-info flags set above must be reset.
    String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    assertEquals(installed, AppPreferencesIf.getInstance().getStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION));
    assertFalse("the EULA is asked for again", EulaActivity.isEulaAccepted(app));
    assertFalse("the library's update info is shown again", AppPreferencesIf.getInstance().getBoolValue("ShownLibraryUpdateInfo", false));
  }

  /** The system gives the shown activity's window focus, as it does once the window is on screen. */
  static void focus(Activity activity) throws Exception {
    // The window focus change is delivered through the view root by reflection, then the main
    // looper is idled so the handlers run.
    Object root = View.class.getMethod("getViewRootImpl").invoke(activity.getWindow().getDecorView());
    root.getClass().getMethod("windowFocusChanged", boolean.class).invoke(root, true);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aSignInTheStoreRefusesEndsInItsMessage() throws Exception {
    AppStart.host();
    AppStart user = new AppStart();
    Activity shown = user.start(AppStart.launcherIntent());
    // The first-start screens are walked, at most 30 steps, until the sign-in screen is reached.
    for (int i = 0; i < 30 && !(shown instanceof WebLoginActivity); i++) {
      AppStart.settle();
      Intent next = user.nextStarted();
      if (next != null) {
        shown = user.start(next);
      } else {
        user.tapNext(shown);
      }
    }
    shown.findViewById(R.id.btn_goto_signin).performClick();
    AppStart.settle();
    Activity page = user.start(user.nextStarted());
    AppStart.settle();

    // the store's sign-in page hands the app the token it gave the user
    AppStart.store.tokens.put("token-refused-device", "reader@example.org");
    WebView web = AppStartTest.webView(page.getWindow().getDecorView());
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sonyreader://authenticate_user?token=token-refused-device&success_url=&fail_url=");
    // Three rounds let any screens the sign-in starts come up.
    for (int i = 0; i < 3; i++) {
      AppStart.settle();
      Intent next = user.nextStarted();
      if (next != null) shown = user.start(next);
    }
    // The loop waits, at most 20 settles, until the registration request was sent and no scheduled
    // task is left.
    for (int i = 0; i < 20 && !(AppStart.store.requests.toString().contains("/mbbs/registration")
        && ExternalTaskScheduler.getInstance().isEmpty()); i++) {
      AppStart.settle();
    }
    focus(shown);

    // every dialog on screen: the failure message, and no "Signing in" left over it
    List<String> texts = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) AppStart.collectTexts(dialog.getWindow().getDecorView(), texts);
    }
    // Dialogs are compared by prefix, since the shown message can carry more text after this one.
    String refused = shown.getString(ResourceIds.STR_MSG_INTERAL_ERROR, "");
    assertTrue("the failure message shows: " + texts, texts.stream().anyMatch(t -> t.startsWith(refused)));
    // The "Signing in" dialog must be gone once the failure shows, and the user stays signed out.
    assertFalse(texts.toString(), texts.contains(shown.getString(ResourceIds.STR_SIGNING_IN)));
    assertFalse(ClientConfigMgr.loggedIn());
  }
}
