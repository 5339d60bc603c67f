/*
 * These tests check the preview side of Garlador under Robolectric with native graphics. Frames
 * captured by hand through RecordingTest's helpers are read back as PreviewData, then played by a
 * GifImageView. Playback is driven step by step: the next frame is read ahead on the
 * "GifImageViewFrameLoader" looper thread and shown from the main looper. So each step idles the
 * loader first, then advances the main looper's clock by the shown frame's delay.
 */
package co.garlador.garlador;

import static co.garlador.garlador.RecordingTest.capture;
import static co.garlador.garlador.RecordingTest.idle;
import static co.garlador.garlador.RecordingTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

  /**
   * RecordingTest.start() replaces the static backend on every call, so this stops the one the
   * current test started.
   */
  @After
  public void stopBackend() {
    RecordingTest.backend.stop();
  }

  @Test
  public void previewDataGivesFramesDelaysAndLastFrameOverlay() throws Exception {
    Garlador garlador = start();
    // The three frames get the default delay, except the last one, which gets 500 ms and the star
    // drawable drawn over it.
    RecordingConfig config = new RecordingConfig().id("p").lastFrameDelay(500)
        .lastFrameOverlay(android.R.drawable.star_big_on);
    for (int n = 1; n <= 3; n++) {
      // Each capture draws the view in 0xFF000000 | n and then runs the "Recording" looper, so
      // frame n is stored before the next colour is shown.
      capture(garlador, n, config, false);
    }
    PreviewData data = garlador.getPreviewDataForRecording("p");
    assertEquals(3, data.getNumberOfFrames());
    // 83 is 1000 ms / 12 rounded down (83.3).
    assertEquals(83, data.frames.get(0).delayMs); // 12 fps playback
    assertEquals(83, data.frames.get(1).delayMs);
    assertEquals(500, data.frames.get(2).delayMs);
    // Only the last frame is read from a path ending in "-1"; that file is the one checked for the
    // overlay below.
    assertTrue(data.frames.get(2).path.endsWith("-1"));
    // A 40x30 buffer matches the view size set in RecordingTest.start(); with stride 40 the pixels
    // fill row by row.
    int[] pixels = new int[40 * 30];
    BitmapFactory.decodeFile(data.frames.get(2).path).getPixels(pixels, 0, 40, 0, 0, 40, 30);
    // Frame 3 was drawn as solid 0xFF000003, so any other pixel value can only come from the
    // overlay.
    assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel != 0xFF000003)); // the overlay on frame 3
    // Flushing sends the queued preview-created event now; await then polls the backend for up to
    // 5000 ms.
    ServiceLocator.getInstance().getEventQueue().flush();
    assertTrue(RecordingTest.backend.await(() -> !RecordingTest.backend.events("preview-created").isEmpty(), 5000));
    assertNull(garlador.getPreviewDataForRecording("none"));
    assertNull(garlador.renderPreviewOfGif("none"));
  }

  @Test
  public void gifImageViewShowsTheFirstFrameAndPlaysTheRest() throws Exception {
    Garlador garlador = start();
    RecordingConfig config = new RecordingConfig().id("gif").lastFrameDelay(300);
    // shown() reads only pixel (0,0), so opaque red, green and blue tell the three frames apart.
    int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    for (int colour : colours) {
      capture(garlador, colour, config, false);
    }
    GifImageView gif = garlador.renderPreviewOfGif("gif");
    // The first frame is set asynchronously; this polls for at most 200 passes of about 10 ms
    // each, roughly 2 s.
    for (int i = 0; i < 200 && gif.getDrawable() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(colours[0], shown(gif));
    idle("GifImageViewFrameLoader"); // the second frame is read ahead
    // Once started, the read-ahead second frame is shown on the next main-looper pass.
    gif.start();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(colours[1], shown(gif));
    // Focus lost and back before the next frame is due: that frame shows at once, then keeps its delay.
    idle("GifImageViewFrameLoader");
    gif.onWindowFocusChanged(false);
    gif.onWindowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(colours[2], shown(gif));
    // 83 ms is less than the last frame's 300 ms delay, so blue is still shown; 83 + 217 = 300
    // then wraps back to red on the next line.
    assertEquals(colours[2], next(gif, 83));
    assertEquals(colours[0], next(gif, 217)); // repeats
    // With repeat off, green and blue play at 83 ms each; after blue's 300 ms, playback stops
    // instead of wrapping.
    gif.setRepeat(false);
    assertEquals(colours[1], next(gif, 83));
    assertEquals(colours[2], next(gif, 83));
    next(gif, 300);
    assertFalse(gif.isRunning()); // played to the end
    gif.start();
    gif.stop();
    assertFalse(gif.isRunning());
    // After destroy, the 100 ms sleep gives the loader thread time to exit before no live thread
    // of that name may remain.
    gif.destroy();
    Thread.sleep(100);
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      assertFalse(looper.getThread().getName().equals("GifImageViewFrameLoader") && looper.getThread().isAlive());
    }
  }

  @Test
  public void framesThatDoNotDecodeAreNotPreviewed() throws Exception {
    Garlador garlador = start();
    RecordingConfig config = new RecordingConfig().id("bad");
    capture(garlador, 1, config, false);
    capture(garlador, 2, config, false);
    PreviewData data = garlador.getPreviewDataForRecording("bad");
    for (PreviewFrame frame : data.frames) {
      // Each frame file is overwritten with a single byte, so it no longer decodes as an image.
      java.nio.file.Files.write(java.nio.file.Paths.get(frame.path), new byte[] {1});
    }
    // The view is built directly from the broken data; after both loopers run, no drawable may
    // have been set.
    GifImageView gif = new GifImageView(garlador.applicationContext, data);
    idle("GifImageViewFrameLoader");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(gif.getDrawable());
  }

  /**
   * This assumes the view currently holds a BitmapDrawable.
   */
  static int shown(GifImageView gif) {
    return ((BitmapDrawable) gif.getDrawable()).getBitmap().getPixel(0, 0);
  }

  /** Lets the loader read the next frame and the shown one's delay pass. */
  static int next(GifImageView gif, int delayMs) {
    // The loader runs first so the next frame is ready before the main looper's clock passes the
    // delay.
    idle("GifImageViewFrameLoader");
    ShadowLooper.idleMainLooper(delayMs, TimeUnit.MILLISECONDS);
    return shown(gif);
  }
}
