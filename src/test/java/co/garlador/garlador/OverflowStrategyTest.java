/*
 * Robolectric tests of the TIMELAPSE and HIGHLIGHT overflow strategies. They drive capture through
 * RecordingTest's static helpers and read the kept frames back as their colour numbers. Native
 * graphics mode is set so that captured bitmaps hold real pixels for those colour checks.
 */
package co.garlador.garlador;

import static co.garlador.garlador.RecordingTest.capture;
import static co.garlador.garlador.RecordingTest.frames;
import static co.garlador.garlador.RecordingTest.start;
import static co.garlador.garlador.RecordingTest.startRecording;
import static co.garlador.garlador.RecordingTest.tick;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Which frames each strategy keeps once more than maxFrames come; frame n shows colour n. The
 * default, latest, is RecordingTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverflowStrategyTest {

  @After
  public void stopBackend() {
    // Stops the backend held in RecordingTest's static field.
    RecordingTest.backend.stop();
  }

  @Test
  public void timelapseThinsOutOverTheWholeRecording() throws Exception {
    Garlador garlador = start();
    RecordingConfig config = new RecordingConfig().id("lapse").maxFrames(4).overflowStrategy(OverflowStrategy.TIMELAPSE);
    for (int n = 1; n <= 5; n++) {
      capture(garlador, n, config, false);
    }
    // Five frames overflow maxFrames 4, so every second frame is kept: 1, 3 and 5.
    assertEquals(Arrays.asList(1, 3, 5), frames(garlador, "lapse"));
    assertEquals(5, garlador.getFrameRate("lapse"));
    for (int n = 6; n <= 9; n++) {
      capture(garlador, n, config, false);
    }
    // Frames 6 to 9 overflow again and the spacing doubles to every fourth frame: 1, 5 and 9.
    assertEquals(Arrays.asList(1, 5, 9), frames(garlador, "lapse"));
    assertEquals(2, garlador.getFrameRate("lapse"));
    capture(garlador, 10, config, true); // forced in between
    // A forced capture is kept even though it falls off the current spacing.
    assertEquals(Arrays.asList(1, 5, 9, 10), frames(garlador, "lapse"));
  }

  @Test
  public void highlightKeepsTheFramesAroundTheHighestScore() throws Exception {
    Garlador garlador = start();
    RecordingConfig config = new RecordingConfig().id("best").maxFrames(4).peakLocation(0.5)
        .overflowStrategy(OverflowStrategy.HIGHLIGHT);
    startRecording(garlador, 1, config);
    tick(2);
    tick(3);
    garlador.registerScoreChange(5); // at frame 3: two frames before it, one after
    for (int n = 4; n <= 7; n++) {
      tick(n);
    }
    // With peakLocation 0.5 and four frames, the window is frames 1 to 4. Ticks 5 to 7 fall
    // outside it and are not kept.
    assertEquals(Arrays.asList(1, 2, 3, 4), frames(garlador, "best"));
    garlador.registerScoreChange(2); // lower: no change
    tick(8);
    garlador.registerScoreChange(9);
    tick(9);
    // A new top score of 9, registered after frame 8, moves the window to frames 6 through 9.
    assertEquals(Arrays.asList(6, 7, 8, 9), frames(garlador, "best"));
    tick(10);
    garlador.stopRecording();
    // Frame 10 and stopRecording leave the kept set unchanged. The recording's score is the
    // highest one registered.
    assertEquals(Arrays.asList(6, 7, 8, 9), frames(garlador, "best"));
    assertEquals(9, garlador.getRecordingScore("best"));
  }
}
