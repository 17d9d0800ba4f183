package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.SimpleMediaPlayerCallback;
import com.draratro.drbd.epubreader2.media2.AudioSpec;
import com.draratro.drbd.epubreader2.opf.AudioElement;
import com.draratro.drbd.reader.widget.readerstore.ReaderStoreWidgetService;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferences;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.EpubZip;

/** After the program's start: the home-screen widget lists the store's banners, and a book's sound plays again after it ends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetAndSoundTest {

  @Test
  public void theWidgetListsTheStoreBannersWithTheirImages() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    new AppStart().run(AppStart.launcherIntent(), 30);
    for (String id : new String[] {"b1", "b2"}) {
      AppStart.store.banners.add("<entry><id>" + id + "</id><link rel=\"banner-detail\" href=\"https://127.0.0.1:18080/store/" + id
          + "\"/><media type=\"bannerImage1x2HighDpi\" url=\"https://127.0.0.1:18080/img/" + id + ".png\"/></entry>");
    }
    // a launcher places the widget and its host asks the widget's list for its rows
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    // Without this the bind is refused. The id 7 must match the extra, the update time and the
    // widget info lookup below.
    shadowOf(widgets).setAllowedToBindAppWidgets(true);
    widgets.bindAppWidgetIdIfAllowed(7, new ComponentName(app, ReaderAppwidgetProvider.class));
    Intent adapter = new Intent(app, ReaderStoreWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ReaderStoreWidgetService.class).onGetViewFactory(adapter);
    rows.onDataSetChanged(); // the first refresh shows the default banner and sets the time of the first update
    BannerPreferences.setNextNetworkUpdateTime(app, 7, 1L); // that time has come
    rows.onDataSetChanged();

    assertEquals("the widget lists the feed's banners", 2, rows.getCount());
    for (int i = 0; i < 2; i++) {
      ImageView image = rows.getViewAt(i).apply(app, new FrameLayout(app)).findViewById(R.id.widget_item_image);
      assertEquals("banner " + i + " shows its image", 480, image.getDrawable().getIntrinsicWidth());
    }
  }

  @Test
  public void tappingABannerOpensItsStorePage() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    new AppStart().run(AppStart.launcherIntent(), 30);
    String banner = "<entry><id>b1</id><link rel=\"banner-detail\" href=\"https://127.0.0.1:18080/store/b1\"/>"
        + "<media type=\"bannerImage1x2HighDpi\" url=\"https://127.0.0.1:18080/img/b1.png\"/></entry>";
    AppStart.store.banners.add(banner);
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
    // Register an https browser activity so the VIEW intent for the banner's page resolves to an
    // activity.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    // a launcher places the widget, the system updates it, and its host asks the widget's list for its rows
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    shadowOf(widgets).setAllowedToBindAppWidgets(true);
    widgets.bindAppWidgetIdIfAllowed(7, new ComponentName(app, ReaderAppwidgetProvider.class));
    // The views read below as lastRemoteViews for widget 7 must exist before the tap. setPackage
    // aims this update broadcast at the app's own provider.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
    AppStart.settle();
    Intent adapter = new Intent(app, ReaderStoreWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ReaderStoreWidgetService.class).onGetViewFactory(adapter);
    rows.onDataSetChanged();
    BannerPreferences.setNextNetworkUpdateTime(app, 7, 1L);
    rows.onDataSetChanged();
    // Drain the activities started by the launch and the refreshes, so the next started activity
    // read after the tap is the one the tap opened.
    while (shadowOf(app).getNextStartedActivity() != null) { }

    // a tap on the row: the host sends the list's click template filled in with the row's intent
    Map<?, ?> infos = (Map<?, ?>) field(shadowOf(widgets), "widgetInfos");
    // These reads rest on private field names and action class names inside RemoteViews and
    // Robolectric's widget shadow. If one of them is renamed, field or action throws before any
    // assertion runs.
    PendingIntent template = (PendingIntent) field(action((RemoteViews) field(infos.get(7), "lastRemoteViews"), "SetPendingIntentTemplate"),
        "mPendingIntentTemplate");
    // A click on a list row merges the row's fill-in intent into the list's pending intent
    // template; sending the template with that fill-in does the same here.
    Intent fillIn = (Intent) field(field(action(rows.getViewAt(0), "SetOnClickResponse"), "mResponse"), "mFillIntent");
    template.send(app, 0, fillIn);
    AppStart.settle();

    Intent opened = shadowOf(app).getNextStartedActivity();
    // Removed before the assertion so a failing check still leaves the shared banner list as it
    // was.
    AppStart.store.banners.remove(banner); // the store stand-in is shared by the tests in this JVM
    assertEquals("the tap opens the banner's store page", "https://127.0.0.1:18080/store/b1", opened == null ? null : opened.getDataString());
  }

  private static Object action(RemoteViews views, String kind) throws Exception {
    // Returns the first action whose simple class name equals kind; if none matches, the test
    // fails with the views in the message.
    for (Object a : (List<?>) field(views, "mActions")) {
      if (a.getClass().getSimpleName().equals(kind)) {
        return a;
      }
    }
    throw new AssertionError("no " + kind + " in " + views);
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField sees one class only, so climb the superclasses for fields declared higher
    // up. Past Object the loop ends and the field name is thrown.
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  @Test
  public void aSoundMarkedToPlayTwicePlaysAgainAfterItEnds() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    new AppStart().run(AppStart.launcherIntent(), 30);
    ByteBuffer wav = ByteBuffer.allocate(44 + 4000).order(ByteOrder.LITTLE_ENDIAN); // a quarter second of 8 kHz 16-bit silence
    // Standard 44-byte PCM header. The RIFF size is the file length minus 8, so 44 + 4000 - 8 = 36
    // + 4000. The byte rate is 8000 samples × 1 channel × 2 bytes = 16000, and 4000 data bytes at
    // that rate last 0.25 s.
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 4000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(4000);
    File book = new File(app.getFilesDir(), "sound.epub");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
      EpubZip.putMimetype(zip);
      zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
      zip.write(("<?xml version='1.0'?><container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles>"
          + "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
      zip.write(("<?xml version='1.0'?><package xmlns='http://www.idpf.org/2007/opf' version='3.0' unique-identifier='id'>"
          + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:identifier id='id'>sound</dc:identifier><dc:title>Sound</dc:title></metadata>"
          + "<manifest><item id='a1' href='tone.wav' media-type='audio/wav'/></manifest><spine/></package>").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("OEBPS/tone.wav"));
      zip.write(wav.array());
    }
    IReaderApplication reader = (IReaderApplication) app;
    IEpubPackage epub = reader.getEpubPackageManager().open(book.getAbsolutePath());
    AudioSpec spec = AudioSpec.newInstance(book.getAbsolutePath(), new AudioElement("tone.wav", new RectF(0, 0, 10, 10), true, false, 2, "/6/2!/4/2", null));
    IRdkMediaPlayer player = reader.getMediaPlayerManager().create(app, epub, spec);
    List<String> heard = new ArrayList<>();
    player.setCallback(new SimpleMediaPlayerCallback() {
      @Override public void onCompletion(IRdkMediaPlayer p) { heard.add("end"); }
      @Override public void onReleased(IRdkMediaPlayer p) { heard.add("released"); }
    });
    player.start();
    // Each pass moves the main looper's clock on by 20 ms so posted completion callbacks run. The
    // loop stops after two events or 20 s of real time. A release heard instead of the second end
    // leaves ["end", "released"], which the assertion rejects.
    for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until && heard.size() < 2; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    assertEquals("the sound played to its end twice", List.of("end", "end"), heard);
  }
}
