package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The frames of one recording on disk, as its overflow strategy keeps them.
 */
class RecordingSession {

  final FrameFileStorage storage;

  RecordingSession(FrameFileStorage storage) {
    this.storage = storage;
  }

  /**
   * The frame directory of a new recording, emptied of frames an earlier recording with the same
   * id left behind.
   */
  static File newFrameDirectory(Context context, Recording recording) {
    // Frames from an earlier recording with this id are removed first, so they never mix with the
    // new ones.
    deleteFrames(context, recording.getRecordingId());
    return frameDirectory(context, recording.getRecordingId());
  }

  static void deleteFrames(Context context, String recordingId) {
    File directory = frameDirectory(context, recordingId);
    // listFiles is null when the directory does not exist, and then nothing is deleted.
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
    // Deleting a directory only succeeds once it is empty.
    directory.delete();
  }

  private static File frameDirectory(Context context, String recordingId) {
    // An id of "abc" gives garlador-frames/frames-abc under the app's files directory.
    return new File(context.getFilesDir(), "garlador-frames/frames-" + recordingId);
  }

  List<File> getFiles() {
    return storage.files();
  }
}
