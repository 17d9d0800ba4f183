package com.draratro.drbd.reader.other.jp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiBase;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.google.firebase.FirebaseApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLog;
import standin.PushHostServer;
import standin.store.StoreServer;

/**
 * The host's start: runs the app as a user starts it. Robolectric creates the Application named in the manifest;
 * this class launches the launcher activity, follows each activity that the shown one starts, and on each screen
 * prints the activity and its visible texts and saves a PNG under target/screens/. Where a screen waits for the
 * user, it taps what a new user taps (accept the EULA, allow permissions, go on to the library).
 * {@code -Dopen=PATH} hands a book file in as a VIEW intent, as another app would.
 * Run it with: {@code mvn -B test -Dtest=AppStart}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
  /** What a first-time user taps, in the order the screens ask for it. */
  static final String[] USER_TAPS = {"btn_eula_accept", "eula_accept", "btn_permission_next", "btn_ok", "btn_goto_library", "tutorial_close"};

  /**
   * Every activity the run started, oldest first, finished ones included. nextStarted,
   * deliverResults and previousAlive walk it from the newest back.
   */
  final List<Activity> shown = new ArrayList<>();

  /** The store and push stand-ins, started on this machine; the app's settings point at them. */
  static StoreServer store;
  static PushHostServer pushHost;

  /** A signed-in user, as the app's own sign-in leaves one: a token the store handed out, saved in the app's preferences. */
  static void signIn(String token) {
    store.tokens.put(token, "reader@example.org");
    ((ReaderStoreWebApiBase) ReaderStoreWebApiFactory.createInstance()).putSecured("accessToken", token);
    AppNetworkPreferencesIf.getInstance().setStringValue("login", "success");
  }

  /** What the device and the servers around the app are: storage mounted, stand-ins up and trusted. */
  static void host() throws Exception {
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // the system's start-up provider does this
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Application app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().processName = app.getPackageName(); // the system names the main process after its package
    System.setProperty("robolectric.bindRealServices", "true"); // the system creates an app's service when it is first bound
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102); // a device's default brightness (0-255)
    ShadowStatFs.registerStats("/", 1_000_000, 800_000, 800_000); // 4 GB with 3 GB free, in 4 kB blocks
    // Started once; later host() calls reuse the running server and the trust already set.
    if (pushHost == null) {
      pushHost = PushHostServer.start();
      pushHost.trustFromThisProcess();
    }
    // the device's native library folder: where the build put the native libraries (DRM and helpers)
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    store = StoreServer.shared(); // on the port the region settings name (assets/multi_region.xml), or stops saying it is taken
    RuntimeEnvironment.getApplication().getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", 0).edit()
        .putString("push_host", pushHost.host()).commit();
  }

  @Test
  public void start() throws Exception {
    if (Boolean.getBoolean("log")) { // -Dlog=true runs it as a debuggable build, which writes its log, and prints that
      ShadowLog.stream = System.out;
      Application app = RuntimeEnvironment.getApplication();
      // This is the package manager's copy of the flags, which code reading the package info sees.
      // The next line changes the app's own copy.
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
      app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // the app's own copy, which its screens read
      LogAdapter.devMode = true; // as ReaderApp.onCreate, which ran before this, sets it for a debuggable build
      LogAdapter.setDevFlag();
    }
    host();
    String open = System.getProperty("open");
    // Without -Dopen the run starts as from the launcher; with it, as a VIEW of that file.
    Intent intent = open == null ? launcherIntent() : viewIntent(new File(open));
    Activity last = run(intent, 30);
    System.out.println("[start] ended on " + last.getClass().getName());
  }

  static Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
    // Fails with a plain reason, not an index error, when the manifest lists no launcher activity.
    if (found.isEmpty()) throw new IllegalStateException("the manifest declares no launcher activity");
    // The first launcher activity found is used. NEW_TASK is added as for a start from outside any
    // activity.
    return intent.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  static Intent viewIntent(File book) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book.getAbsoluteFile()), "application/epub+zip");
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
    if (found.isEmpty()) throw new IllegalStateException("no activity takes a VIEW of a book file");
    return intent.setClassName(app, found.get(0).activityInfo.name);
  }

  /** Follows the app from {@code intent} for at most {@code steps} screens; returns the activity shown last. */
  Activity run(Intent intent, int steps) throws Exception {
    Activity current = start(intent);
    int waited = 0;
    // Each step settles, which takes about 1.5 s of real time, then shows the screen. It then
    // follows a new start, goes back past a finished screen, or taps.
    for (int i = 0; i < steps; i++) {
      settle();
      show(current);
      Intent next = nextStarted();
      if (next != null) {
        // waited counts steps with nothing to tap since the last new screen; a tap does not reset
        // it.
        waited = 0;
        current = start(next);
      } else if (current.isFinishing()) {
        deliverResults();
        // The run goes back to the newest activity still alive; null means every screen has
        // finished, which ends the run.
        current = previousAlive();
        if (current == null) break;
      } else if (!tapNext(current) && ++waited > 6) {
        break; // nothing left to tap: the app's own background work had some seconds
      }
    }
    return current;
  }

  Activity start(Intent intent) throws Exception {
    // asSubclass throws if the intent names a class that is not an Activity.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start and resume and makes it visible, as the
    // system does on a start.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    Activity activity = controller.get();
    shown.add(activity);
    return activity;
  }

  /** Lets the main looper run what the app posted, including short delays such as a splash timer. */
  static void settle() throws InterruptedException {
    // Ten rounds of a 150 ms real sleep and 1 s of main-looper time give 1.5 s real and 10 s
    // simulated. They are interleaved so that work background threads post to the main looper is
    // run too.
    for (int i = 0; i < 10; i++) {
      Thread.sleep(150); // background threads of the app (database, network) run in real time
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  /** The intent the app asked for most recently, from any activity or the application. */
  Intent nextStarted() {
    // Newest activity first. getNextStartedActivity removes the intent it returns, so each start
    // is followed once. Intents with no component are dropped the same way.
    for (int i = shown.size() - 1; i >= 0; i--) {
      Intent next = shadowOf(shown.get(i)).getNextStartedActivity();
      if (next != null && next.getComponent() != null) return next;
    }
    // Starts made through the application rather than an activity are looked at last.
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return next != null && next.getComponent() != null ? next : null;
  }

  /** Hands a finished activity's result back to the living activity that started it for one. */
  void deliverResults() {
    // The loop stops at 1 because the oldest activity has nothing earlier in the list that started
    // it.
    for (int i = shown.size() - 1; i > 0; i--) {
      Activity child = shown.get(i);
      ShadowActivity sc = shadowOf(child);
      if (!child.isFinishing()) continue;
      for (int j = i - 1; j >= 0; j--) {
        Activity parent = shown.get(j);
        if (parent.isFinishing()) continue; // a finished screen gets no result: its caller is further back
        // The request is only peeked, so requests for other screens stay queued. It is taken off
        // only when it names this child.
        ShadowActivity.IntentForResult asked = shadowOf(parent).peekNextStartedActivityForResult();
        if (asked != null && asked.intent.getComponent() != null
            && asked.intent.getComponent().getClassName().equals(child.getClass().getName())) {
          // Taking the request off means a later call never delivers the same result twice.
          shadowOf(parent).getNextStartedActivityForResult();
          shadowOf(parent).receiveResult(asked.intent, sc.getResultCode(), sc.getResultIntent());
          // Only one caller gets each child's result.
          break;
        }
      }
    }
  }

  Activity previousAlive() {
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (!shown.get(i).isFinishing()) return shown.get(i);
    }
    return null;
  }

  /** Grants what the app asks for and taps the first button a new user would tap. */
  ShadowActivity.PermissionsRequest answered;

  boolean tapNext(Activity activity) {
    ShadowActivity sa = shadowOf(activity);
    ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
    // getLastRequestedPermission keeps returning the same request. Comparing it with the one
    // already answered stops it being granted again on every step.
    if (asked != null && asked != answered) {
      answered = asked;
      shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
      // A new int array is all zero, which is PackageManager.PERMISSION_GRANTED for each
      // permission.
      int[] granted = new int[asked.requestedPermissions.length];
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
      return true;
    }
    // Only the latest dialog is looked at; button1 is an alert dialog's positive button.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View ok = dialog.findViewById(android.R.id.button1);
      if (ok != null && visible(ok)) {
        System.out.println("[start] taps dialog button \"" + text(ok) + "\"");
        return ok.performClick();
      }
    }
    View root = activity.getWindow().getDecorView();
    for (String name : USER_TAPS) {
      // Names are looked up in the app's package. getIdentifier gives 0 where a name is no id
      // there, and such names are skipped.
      int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
      View button = id == 0 ? null : root.findViewById(id);
      // The first name in USER_TAPS order that is shown, laid out and enabled is tapped; there is
      // one tap per step.
      if (button != null && visible(button) && button.isEnabled()) {
        System.out.println("[start] taps " + name + " \"" + text(button) + "\"");
        return button.performClick();
      }
    }
    return false;
  }

  /** A control a user can see and tap: shown, and laid out with a size. */
  static boolean visible(View view) {
    // A zero width or height means the view is not laid out, so a user could not tap it.
    return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
  }

  /** Prints the screen's activity and visible texts and, where the host draws, saves a PNG of it. */
  String lastShown;

  void show(Activity activity) throws Exception {
    View decor = activity.getWindow().getDecorView();
    List<String> texts = new ArrayList<>();
    collectTexts(decor, texts);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
      collectTexts(dialog.getWindow().getDecorView(), texts);
    }
    // The activity and its texts together identify a screen; an unchanged one is neither printed
    // nor saved again.
    String screen = activity + " " + texts;
    if (screen.equals(lastShown)) return; // the same screen, still waiting
    lastShown = screen;
    System.out.println("[screen] " + activity.getClass().getName() + " " + texts);
    boolean drawn = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE; // tests draw nothing
    if (drawn && decor.getWidth() > 0 && decor.getHeight() > 0) {
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      decor.draw(canvas);
      if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) { // a dialog shows over its activity
        View box = dialog.getWindow().getDecorView();
        // Centres the dialog over the activity. In a 720×1280 px window (360×640 dp at xhdpi), a
        // 600×400 dialog is drawn from (60, 440).
        canvas.translate((decor.getWidth() - box.getWidth()) / 2f, (decor.getHeight() - box.getHeight()) / 2f);
        box.draw(canvas);
      }
      File dir = new File("target/screens");
      dir.mkdirs();
      // Files are numbered from those already in the folder, earlier runs' included. With three
      // there, the next is "04-HomeActivity.png".
      File png = new File(dir, String.format("%02d-%s.png", dir.list().length + 1, activity.getClass().getSimpleName()));
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
  }

  static void collectTexts(View view, List<String> out) {
    // A hidden view's children cannot show either, so the whole branch is skipped.
    if (!view.isShown()) return;
    if (view instanceof TextView) {
      CharSequence t = ((TextView) view).getText();
      // Empty texts are left out of the list.
      if (t != null && t.length() > 0) out.add(t.toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
    }
  }

  static String text(View view) {
    return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
  }
}
