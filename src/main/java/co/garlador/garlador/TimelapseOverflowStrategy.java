package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

/**
 * Keeps at most maxFrames frames spread evenly over the whole recording: each time the frames
 * overflow, every other kept frame is dropped and from then on frames are taken half as often.
 */
class TimelapseOverflowStrategy extends BaseOverflowStrategy {

  private int maxFrames;
  /**
   * A frame is taken every stride frames offered.
   */
  private int stride = 1;
  /**
   * Saved to JSON, so frame numbering continues after a restore.
   */
  private int offered;
  private transient int nextIndex;
  /**
   * Not saved. It stays null after a restore until initialize runs, hence the null check when
   * overflowing.
   */
  private transient Recording recording;

  TimelapseOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  void initialize(Recording recording) {
    this.recording = recording;
    // A restored strategy keeps its session and maxFrames. Only a new one creates a directory.
    if (getRecording() == null) {
      this.maxFrames = recording.getMaxFrames();
      File directory = RecordingSession.newFrameDirectory(context, recording);
      setRecording(new RecordingSession(new FrameFileStorage(directory)));
    }
  }

  @Override
  JsonObject toJsonData(JsonSerializationContext serializationContext) {
    JsonObject json = new JsonObject();
    json.addProperty("directory", getRecording().storage.directory.getPath());
    json.addProperty("maxFrames", maxFrames);
    json.addProperty("stride", stride);
    json.addProperty("offered", offered);
    return json;
  }

  @Override
  void fromJsonData(JsonObject json) {
    if (json == null) {
      return;
    }
    setRecording(new RecordingSession(new FrameFileStorage(new File(json.get("directory").getAsString()))));
    maxFrames = json.get("maxFrames").getAsInt();
    stride = json.get("stride").getAsInt();
    offered = json.get("offered").getAsInt();
  }

  /**
   * Frames are numbered by the order they are offered in, so the kept ones stay evenly spaced.
   */
  @Override
  boolean acceptsFrame(boolean forceFrame) {
    // Counts every offered frame, taken or not. addFrame relies on nextIndex being set here first.
    nextIndex = offered++;
    // e.g. stride 4 takes frames 0, 4 and 8. A forced frame is taken regardless.
    return forceFrame || nextIndex % stride == 0;
  }

  @Override
  void addFrame(FrameSink frame) {
    FrameFileStorage storage = getRecording().storage;
    // The frame is stored under its offered number, which the overflow step parses back from the
    // file name.
    storage.write(frame, nextIndex);
    List<File> files = storage.files();
    // e.g. maxFrames 4 with files 0 to 4: stride becomes 2, 1 and 3 are deleted, and 0, 2 and 4
    // remain.
    if (files.size() > maxFrames) {
      stride *= 2;
      for (File file : files) {
        // File names must be plain integers or parseInt throws. Forced frames off the new stride
        // are deleted too.
        if (Integer.parseInt(file.getName()) % stride != 0) {
          file.delete();
        }
      }
      // The kept frames now sample the recording at a lower rate.
      if (recording != null) {
        // e.g. 10 fps at stride 4 gives 2. At stride 16 the result rounds to 0 and is raised to 1.
        recording.setCurrentFrameRate(Math.max(recording.getOriginalFrameRate() / stride, 1));
      }
    }
  }

  @Override
  String getName() {
    return OverflowStrategy.TIMELAPSE.toString();
  }

  @Override
  int getMaxFrames() {
    return maxFrames;
  }
}
