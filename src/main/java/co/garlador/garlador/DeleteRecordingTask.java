package co.garlador.garlador;

class DeleteRecordingTask implements Runnable {

  final RecordingManager recordingManager;
  final String recordingId;

  DeleteRecordingTask(RecordingManager recordingManager, String recordingId) {
    this.recordingManager = recordingManager;
    this.recordingId = recordingId;
  }

  @Override
  public void run() {
    // If the current recording has the given id, finish it and clear it,
    // then delete the recording from disk.
    Recording currentRecording = recordingManager.currentRecording;
    // Finishing stops the shared capture handler; clearing currentRecording keeps later calls from
    // using the deleted recording.
    if (currentRecording != null && recordingId.equals(currentRecording.getRecordingId())) {
      currentRecording.finish();
      recordingManager.currentRecording = null;
    }

    // Wait for the encoders before deleting the recording from disk
    recordingManager.waitForEncoders();
    recordingManager.recordingStore.deleteRecordingByKey(recordingId);
  }
}
