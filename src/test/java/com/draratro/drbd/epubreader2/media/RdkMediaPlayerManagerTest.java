package com.draratro.drbd.epubreader2.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media2.AudioSpec;
import com.draratro.drbd.epubreader2.opf.AudioElement;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testsupport.EpubZip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book's sound plays: a one-second tone inside an EPUB made here is played through the
 * application's media player manager (the app's player, on ExoPlayer), which goes from prepared
 * to playing to completed and then stops when played once.
 * Waits in src/pending/test until ReaderApp and the package manager build.
 */
@RunWith(RobolectricTestRunner.class)
public class RdkMediaPlayerManagerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Mono 16-bit PCM WAV lasting one second: 8000 samples at 8000 Hz. The header is 44 bytes and
   * the data 8000 * 2 = 16000 bytes, so the RIFF size is 36 + 16000 = 16036.
   */
  private static byte[] tone() {
    int rate = 8000;
    int samples = rate;
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
        .putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) {
      // A 440 Hz sine at amplitude 8000, well inside the short range of ±32767.
      b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / rate) * 8000));
    }
    return b.array();
  }

  private File writeEpub() throws Exception {
    File epub = tmp.newFile("sound.epub");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
      EpubZip.putMimetype(zip);
      String[][] entries = {
          {"META-INF/container.xml", "<?xml version='1.0'?><container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
              + "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>"},
          {"OEBPS/content.opf", "<?xml version='1.0'?><package xmlns='http://www.idpf.org/2007/opf' version='3.0' unique-identifier='id'>"
              + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:identifier id='id'>sound-book</dc:identifier>"
              + "<dc:title>Sound</dc:title><dc:language>en</dc:language></metadata><manifest>"
              + "<item id='c1' href='chapter1.xhtml' media-type='application/xhtml+xml'/>"
              + "<item id='a1' href='audio/tone.wav' media-type='audio/wav'/></manifest>"
              + "<spine><itemref idref='c1'/></spine></package>"},
          {"OEBPS/chapter1.xhtml", "<?xml version='1.0'?><html xmlns='http://www.w3.org/1999/xhtml'><head><title>1</title></head>"
              + "<body><audio src='audio/tone.wav'/></body></html>"}};
      for (String[] e : entries) {
        zip.putNextEntry(new ZipEntry(e[0]));
        zip.write(e[1].getBytes(StandardCharsets.UTF_8));
      }
      // Entries are left open; each putNextEntry closes the one before, and closing the stream
      // closes the last.
      zip.putNextEntry(new ZipEntry("OEBPS/audio/tone.wav"));
      zip.write(tone());
      // In the archive but not in the manifest, and holding text rather than audio, so nothing can
      // decode it.
      zip.putNextEntry(new ZipEntry("OEBPS/audio/noise.wav"));
      zip.write("not a sound".getBytes(StandardCharsets.UTF_8));
    }
    return epub;
  }

  @Test
  public void playsASoundOfTheBookToTheEnd() throws Exception {
    String path = writeEpub().getAbsolutePath();
    IReaderApplication app = (IReaderApplication) RuntimeEnvironment.getApplication();
    IEpubPackage ep = app.getEpubPackageManager().open(path);
    assertNotNull(ep);

    final List<String> states = new ArrayList<>();
    IRdkMediaPlayer.ICallback listener = new SimpleMediaPlayerCallback() {
      @Override public void onPrepared(IRdkMediaPlayer p) { states.add("prepared"); }
      @Override public void onStart(IRdkMediaPlayer p) { states.add("start"); }
      @Override public void onCompletion(IRdkMediaPlayer p) { states.add("completion"); }
      @Override public void onPause(IRdkMediaPlayer p) { states.add("pause"); }
    };
    AudioSpec spec = AudioSpec.newInstance(path,
        new AudioElement("audio/tone.wav", new RectF(0, 0, 10, 10), true, false, 1, "/6/2!/4/2", null));
    IRdkMediaPlayerManager manager = app.getMediaPlayerManager();
    IRdkMediaPlayer player = manager.create(RuntimeEnvironment.getApplication(), ep, spec);
    assertNotNull(player);
    assertFalse(player.isPlaying());
    player.setCallback(listener);
    player.start();

    boolean sawPlaying = false;
    // The main looper only runs when idled. Stepping it 20 ms at a time delivers the player's
    // callbacks, and the 20 s wall-clock deadline stops the loop if completion never comes.
    long deadline = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < deadline && !states.contains("completion")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      // Sampled at every step, because isPlaying is false again once the tone has ended.
      sawPlaying |= player.isPlaying();
    }
    assertTrue("prepared before the end: " + states, states.indexOf("prepared") >= 0);
    assertTrue(sawPlaying);
    assertTrue("played to the end: " + states, states.contains("completion"));
    // One second of tone: 1000 ms, give or take 50.
    assertEquals(1000, player.getDuration(), 50);
    assertFalse("a sound played once stays stopped", player.isPlaying());
    // The manager still holds the finished player under the spec's id.
    assertEquals(player, manager.get(spec.getId()));

    player.stop();
    app.getEpubPackageManager().close(ep);
  }

  @Test
  public void aSoundTheBookDoesNotHoldEndsReleasedNotPlaying() throws Exception {
    String path = writeEpub().getAbsolutePath();
    IReaderApplication app = (IReaderApplication) RuntimeEnvironment.getApplication();
    IEpubPackage ep = app.getEpubPackageManager().open(path);
    final List<String> states = new ArrayList<>();
    IRdkMediaPlayer.ICallback listener = new SimpleMediaPlayerCallback() {
      @Override public void onStart(IRdkMediaPlayer p) { states.add("start"); }
      @Override public void onReleased(IRdkMediaPlayer p) { states.add("released"); }
    };
    AudioSpec spec = AudioSpec.newInstance(path,
        new AudioElement("audio/missing.wav", new RectF(0, 0, 10, 10), true, false, 1, "/6/2!/4/4", null));
    IRdkMediaPlayer player = app.getMediaPlayerManager().create(RuntimeEnvironment.getApplication(), ep, spec);
    player.setCallback(listener);
    player.start();
    // A single idle is enough: the expected result is "released" alone, with no onStart before it.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("the player reports its end, not a start", List.of("released"), states);
    assertFalse(player.isPlaying());

    // a sound the book holds that can't be played: the player's error ends it the same way
    states.clear();
    AudioSpec noise = AudioSpec.newInstance(path,
        new AudioElement("audio/noise.wav", new RectF(0, 0, 10, 10), true, false, 1, "/6/2!/4/6", null));
    IRdkMediaPlayer noisePlayer = app.getMediaPlayerManager().create(RuntimeEnvironment.getApplication(), ep, noise);
    noisePlayer.setCallback(listener);
    noisePlayer.start();
    // noise.wav is found but fails to decode later, so the looper is stepped until "released"
    // arrives or 10 s pass.
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline && !states.contains("released")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    assertTrue("the player's error ends it: " + states, states.contains("released"));
    assertFalse(noisePlayer.isPlaying());
    app.getEpubPackageManager().close(ep);
  }

  @Test
  public void aSeekWhilePausedMovesThePosition() throws Exception {
    String path = writeEpub().getAbsolutePath();
    IReaderApplication app = (IReaderApplication) RuntimeEnvironment.getApplication();
    IEpubPackage ep = app.getEpubPackageManager().open(path);
    final List<String> states = new ArrayList<>();
    IRdkMediaPlayer.ICallback listener = new SimpleMediaPlayerCallback() {
      @Override public void onPrepared(IRdkMediaPlayer p) { states.add("prepared"); }
      @Override public void onSeekComplete(IRdkMediaPlayer p) { states.add("seek complete"); }
    };
    AudioSpec spec = AudioSpec.newInstance(path,
        new AudioElement("audio/tone.wav", new RectF(0, 0, 10, 10), true, false, 1, "/6/2!/4/2", null));
    IRdkMediaPlayer player = app.getMediaPlayerManager().create(RuntimeEnvironment.getApplication(), ep, spec);
    player.setCallback(listener);
    player.start();
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline && !states.contains("prepared")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    // Paused right after preparing. states is cleared so that only callbacks from the seek are
    // checked.
    player.pause();
    states.clear();

    // 500 ms into the 1000 ms tone. Once the seek completes, the position must be within 50 ms of
    // it and the player still paused.
    player.seekTo(500);
    deadline = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < deadline && !states.contains("seek complete")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    assertTrue("the seek completes while paused: " + states, states.contains("seek complete"));
    assertEquals(500, player.getCurrentPosition(), 50);
    assertFalse(player.isPlaying());
    player.stop();
    app.getEpubPackageManager().close(ep);
  }
}
