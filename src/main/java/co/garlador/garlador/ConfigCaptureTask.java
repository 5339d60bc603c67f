package co.garlador.garlador;

import android.view.View;

/**
 * Task for starting a recording of the view with the given config
 * on the recording thread.
 */
class ConfigCaptureTask implements Runnable {

  /**
   * Runs on the recording handler, so startRecording and its recording switch stay on that one
   * thread.
   */
  final RecordingManager recordingManager;
  final View view;
  final RecordingConfig config;

  ConfigCaptureTask(RecordingManager recordingManager, View view, RecordingConfig config) {
    this.recordingManager = recordingManager;
    this.view = view;
    this.config = config;
  }

  @Override
  public void run() {
    // The config was chosen when the task was queued, so later default config changes do not
    // affect it.
    recordingManager.startRecording(view, config);
  }
}
