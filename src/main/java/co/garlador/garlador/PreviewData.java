package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a recording with their delays, played in order; the last frame carries the last
 * frame delay and the last frame overlay, when one is configured.
 */
public class PreviewData {

  /**
   * How long to wait for captures still queued before the frames are taken.
   */
  private static final long CAPTURE_WAIT_MILLIS = 2000;

  final List<PreviewFrame> frames;
  /**
   * -1 before the first getNextFrame, so that call returns frame 0.
   */
  private int index = -1;
  private boolean repeat = true;

  PreviewData(List<PreviewFrame> frames) {
    this.frames = frames;
  }

  static PreviewData create(Context context, Recording recording) {
    List<File> files = recording.finishAndGetFiles(CAPTURE_WAIT_MILLIS);
    List<PreviewFrame> frames = new ArrayList<>(files.size());
    // Integer division: 30 fps gives 33 ms per frame. A rate of 0 throws ArithmeticException.
    int frameDelay = 1000 / recording.getAdjustedPlaybackFrameRate();
    for (int i = 0; i < files.size(); i++) {
      File file = files.get(i);
      int delay = frameDelay;
      if (i == files.size() - 1) {
        delay = recording.getFrameDelay();
        if (recording.hasOverlay()) {
          // The overlaid copy replaces the last frame's file in the preview.
          file = recording.getLastFrameOverlay().applyToLastFrame(context, file);
        }
      }
      frames.add(new PreviewFrame(file.getAbsolutePath(), delay));
    }
    return new PreviewData(frames);
  }

  @Keep
  public synchronized int getNumberOfFrames() {
    return frames.size();
  }

  /**
   * Moves on to the next frame, back to the first after the last when repeating; null when there
   * is no next frame.
   */
  @Nullable
  synchronized PreviewFrame getNextFrame() {
    if (frames.isEmpty()) {
      return null;
    }
    if (index + 1 < frames.size()) {
      index++;
    } else if (repeat) {
      index = 0;
    } else {
      // With repeat off, the last frame is followed by null and the index stays on the last frame.
      return null;
    }
    return frames.get(index);
  }

  synchronized PreviewFrame getCurrentFrame() {
    // Before any getNextFrame, this is the first frame. An empty list throws.
    return frames.get(Math.max(index, 0));
  }

  synchronized void setRepeat(boolean repeat) {
    this.repeat = repeat;
  }
}
