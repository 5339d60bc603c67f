/*
 * Runs finishRecording on whichever thread executes it, typically the recording handler thread.
 */
package co.garlador.garlador;

class FinishRecordingTask implements Runnable {

  final RecordingManager recordingManager;

  FinishRecordingTask(RecordingManager recordingManager) {
    this.recordingManager = recordingManager;
  }

  @Override
  public void run() {
    recordingManager.finishRecording();
  }
}
