package co.garlador.garlador;

class StopRecordingTask implements Runnable {

  final RecordingManager recordingManager;
  final Runnable callback;

  StopRecordingTask(RecordingManager recordingManager, Runnable callback) {
    this.recordingManager = recordingManager;
    this.callback = callback;
  }

  @Override
  public void run() {
    // Calls stopRecording, which stops and saves rather than deletes; the callback may be null.
    recordingManager.stopRecording(callback);
  }
}
