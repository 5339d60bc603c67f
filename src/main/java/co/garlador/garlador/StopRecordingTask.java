package co.garlador.garlador;

class StopRecordingTask implements Runnable {

  final RecordingManager recordingManager;
  final Runnable runnable;

  StopRecordingTask(RecordingManager recordingManager, Runnable runnable) {
    this.recordingManager = recordingManager;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    // Calls stopRecording, which stops and saves rather than deletes; the runnable may be null.
    recordingManager.stopRecording(runnable);
  }
}
