package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdkbackend.SdkBackend;

/**
 * Recording through Garlador.start, of a 40x30 view drawn in a colour (blue n) that tells its frames
 * apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
  /**
   * Static so the helpers, statically imported by other tests, share them; onDraw reads colour at
   * each draw.
   */
  static View view;
  static int colour;
  static SdkBackend backend;

  /** Starts Garlador, against the backend stand-in, on an activity showing a 40x30 view. */
  static Garlador start() throws Exception {
    // The same key goes to TestGarlador.start below; a backend with another secret answers 401.
    backend = SdkBackend.start("app1:key1:secret1");
    // Points the SDK at the local backend; it has to be set before Garlador starts.
    System.setProperty("garlador.api.url", backend.url());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = new View(activity) {
      @Override
      protected void onDraw(Canvas canvas) {
        canvas.drawColor(colour);
      }
    };
    activity.setContentView(view, new ViewGroup.LayoutParams(40, 30));
    // Lays out and draws the view at 40x30 before anything is captured.
    shadowOf(Looper.getMainLooper()).idle();
    Garlador garlador = TestGarlador.start(activity, "app1:key1:secret1");
    garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
    Class.forName(Recording.class.getName()); // starts the capture scheduler thread
    return garlador;
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  static Looper looper(String thread) {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Loopers of ended threads stay in the list, so only live threads count.
      if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
        return looper;
      }
    }
    // No live thread of that name: the library has not started it, or it has ended.
    throw new AssertionError(thread);
  }

  /** Runs what is due on every live library thread of that name. */
  static void idle(String thread) {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
  }

  static void show(int n) {
    // Opaque, with n in the low (blue) byte; n has to stay within 0..255 for frames() to read it
    // back.
    colour = 0xFF000000 | n;
  }

  static void capture(Garlador garlador, int n, RecordingConfig config, boolean force) {
    show(n);
    garlador.captureFrame(view, config, force);
    // The frame is stored on the "Recording" thread; idling it makes the capture finish before
    // this returns.
    idle("Recording");
  }

  /** Starts recording in colour n; the scheduler, held meanwhile, takes its first frame at once. */
  static void startRecording(Garlador garlador, int n, RecordingConfig config) {
    show(n);
    // Held so the first capture the scheduler posts cannot run before the colour and recording are
    // set.
    shadowOf(looper("CaptureScheduler")).pause();
    garlador.startRecording(view, config);
    shadowOf(looper("CaptureScheduler")).unPause();
    idle("CaptureScheduler");
    idle("Recording");
  }

  /** One capture period at 10 fps, showing colour n. */
  static void tick(int n) {
    show(n);
    // 100 ms is one period at 10 fps; advancing the main clock makes the scheduler's capture due.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    idle("CaptureScheduler");
    idle("Recording");
  }

  /** The colours of the recording's frames, as the preview gives them. */
  static List<Integer> frames(Garlador garlador, String id) {
    List<Integer> colours = new ArrayList<>();
    for (PreviewFrame frame : garlador.getPreviewDataForRecording(id).frames) {
      // & 0xFF keeps the blue byte, the n given to show().
      colours.add(BitmapFactory.decodeFile(frame.path).getPixel(0, 0) & 0xFF);
    }
    return colours;
  }

  @Test
  public void recordsAtItsFrameRateUntilPausedOrStopped() throws Exception {
    Garlador garlador = start();
    garlador.setKeepCompletedRecordings(true);
    RecordingConfig config = new RecordingConfig().id("run");
    startRecording(garlador, 1, config);
    tick(2);
    tick(3);
    garlador.pauseRecording(); // stops capturing; starting again goes on with the same recording
    // Paused, so colour 7 is not captured here; the 7 below comes from starting again.
    tick(7);
    startRecording(garlador, 7, config);
    tick(4);
    garlador.stopRecording(); // finishes it, frames kept
    // After stopping, colour 8 is not recorded.
    tick(8);
    // 1 from the start, 2 and 3 from ticks, 7 from the restart, 4 from the last tick.
    assertEquals(Arrays.asList(1, 2, 3, 7, 4), frames(garlador, "run"));
    assertEquals(10, garlador.getFrameRate("run"));

    capture(garlador, 9, new RecordingConfig().id("next"), false);
    assertEquals(5, garlador.getNumberOfFrames("run")); // the completed recording, from disk
    startRecording(garlador, 5, config); // a completed recording starts over
    garlador.stopRecording();
    assertEquals(Arrays.asList(5), frames(garlador, "run"));
  }

  @Test
  public void capturesByHandSwitchesRecordingsAndDeletes() throws Exception {
    Garlador garlador = start();
    // Scale 0.5: the 40-pixel view is stored 20 wide, as checked below.
    garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0.5);
    garlador.setDefaultRecordingConfig(new RecordingConfig().maxFrames(2));
    assertEquals(2, garlador.getDefaultRecordingConfig().getMaxFrames());
    for (int n = 1; n <= 3; n++) {
      capture(garlador, n, null, false);
    }
    // maxFrames 2 keeps only the newest two, so frame 1 is dropped.
    assertEquals(Arrays.asList(2, 3), frames(garlador, ""));
    assertEquals(20, BitmapFactory.decodeFile(garlador.getPreviewDataForRecording("").frames.get(0).path).getWidth());

    capture(garlador, 4, new RecordingConfig().id("other"), false); // the default recording goes to disk
    assertEquals(2, garlador.getNumberOfFrames(""));
    capture(garlador, 5, null, false); // and comes back from it
    // Still capped at 2: after 2, 3 and 5, frame 2 is dropped.
    assertEquals(Arrays.asList(3, 5), frames(garlador, ""));

    garlador.deleteRecording(""); // the current one: finished, then removed from disk
    // Deletion finishes on the "Recording" thread.
    idle("Recording");
    assertEquals(0, garlador.getNumberOfFrames(""));
    assertFalse(HandlerThreads.recordingFile(view.getContext(), "").exists());
    assertFalse(new File(view.getContext().getFilesDir(), "garlador-frames/frames-").exists());
  }
}
