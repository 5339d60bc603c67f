package co.garlador.garlador;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Reusable task for capturing frames. This class holds the arguments to be
 * used by the {@link #run()} method, and is put back onto the queue of
 * the {@link RecordingManager} after each run.
 */
class CaptureFrameTask implements Runnable {

  final RecordingManager recordingManager;

  /**
   * Hold view and config temporarily until the task runs.
   */
  private View view;
  private RecordingConfig config;
  private Recording recording;

  /**
   * Holds the forceFrame flag passed to setParameters.
   */
  private boolean forceFrame;

  CaptureFrameTask(RecordingManager recordingManager) {
    this.recordingManager = recordingManager;
  }

  /**
   * Either config or recording is set. With a recording, the capture goes straight to it;
   * otherwise the config is resolved on the handler thread.
   */
  synchronized void setParameters(@Nullable View view, @Nullable RecordingConfig config, @Nullable Recording recording, boolean forceFrame) {
    this.view = view;
    this.config = config;
    this.forceFrame = forceFrame;
    this.recording = recording;
  }

  /**
   * Captures the frame and puts this task back onto the queue,
   * whether or not the capture succeeded.
   */
  @Override
  public void run() {
    try {
      // Use local copies so we don't have to synchronize for a long time
      View view;
      RecordingConfig config;
      boolean forceFrame;
      Recording recording;

      // Copies the fields under the same lock as setParameters so a consistent set is used even if
      // the task is refilled concurrently.
      synchronized (this) {
        view = this.view;
        config = this.config;
        forceFrame = this.forceFrame;
        recording = this.recording;
      }

      // Only recording-based captures check the paused flag; config-based captures always run and
      // may switch the current recording.
      if (recording != null) {
        // Ignore this if the recording was paused
        if (!recordingManager.capturing.get()) {
          GarladorLog.debug("Ignoring scheduled capture frame for recording that has been paused");
          return;
        }
        // Otherwise, capture the frame
        recordingManager.captureAndDeleteFiles(view, recording, forceFrame);
      } else {
        // Config-based captures can switch the current recording, and switching persists or
        // deletes the previous one.
        recordingManager.captureWithConfig(view, config, forceFrame);
      }

    } finally {
      // Put this back onto the queue when the capture is done
      recordingManager.captureTasks.offer(this);
    }
  }
}
