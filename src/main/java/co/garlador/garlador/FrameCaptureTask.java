package co.garlador.garlador;

import android.view.View;

/**
 * Task for capturing new frames, and automatically scheduling the
 * next frame capture as long as it is not canceled.
 */
class FrameCaptureTask implements Runnable {
  final Recording recording;
  private final RecordingManager recordingManager;
  private final View view;

  /**
   * Looks up the recording manager once at construction, so every rescheduled run uses the same
   * manager.
   */
  public FrameCaptureTask(Recording recording, View view) {
    this.recording = recording;
    this.view = view;
    this.recordingManager = ServiceLocator.getInstance().getRecordingManager();
  }

  /**
   * Capture the frame and schedule the next task
   */
  public void run() {
    // The next capture is scheduled only if the capture call returns normally; a runtime exception
    // ends this capture loop.
    try {
      // Queue a capture of the view
      recordingManager.captureFrame(view, recording, false);
      // Reschedule the next capture for later
      recording.scheduleNext(this, 1000L / recording.config.getFrameRate());
    } catch (RuntimeException e) {
      GarladorLog.error(e);
    }
  }
}
