/*
 * Keeps the newest frames by handing each one to a RotatingFileQueue sized by the recording's
 * maxFrames; that queue, held as the session's storage, is this strategy's only state. toJsonData
 * saves its directory, capacity and write count, and fromJsonData rebuilds a queue from them.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

/**
 * Keeps the last maxFrames frames, written in turn over maxFrames files.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {

  LatestOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  void initialize(Recording recording) {
    // Only the first call sets up storage; later calls keep the current session and its frames,
    // including one restored by fromJsonData.
    if (getRecording() == null) {
      File directory = RecordingSession.newFrameDirectory(context, recording);
      setRecording(new RecordingSession(new RotatingFileQueue(directory, recording.getMaxFrames())));
    }
  }

  private RotatingFileQueue queue() {
    // The cast holds because each session this class creates is built on a RotatingFileQueue.
    return (RotatingFileQueue) getRecording().storage;
  }

  @Override
  JsonObject toJsonData(JsonSerializationContext serializationContext) {
    RotatingFileQueue queue = queue();
    JsonObject json = new JsonObject();
    json.addProperty("directory", queue.directory.getPath());
    json.addProperty("capacity", queue.capacity);
    json.addProperty("writeCount", queue.writeCount);
    return json;
  }

  @Override
  void fromJsonData(JsonObject json) {
    if (json == null) {
      return;
    }
    RotatingFileQueue queue = new RotatingFileQueue(
        new File(json.get("directory").getAsString()), json.get("capacity").getAsInt());
    // The saved count is set after construction, so the restored queue carries it rather than the
    // value its constructor sets.
    queue.writeCount = json.get("writeCount").getAsInt();
    setRecording(new RecordingSession(queue));
  }

  @Override
  void addFrame(FrameSink frame) {
    // The queue picks the slot itself.
    queue().write(frame, 0);
  }

  @Override
  String getName() {
    return OverflowStrategy.LATEST.toString();
  }

  @Override
  int getMaxFrames() {
    // Read from the queue, so after fromJsonData this is the saved capacity.
    return queue().capacity;
  }
}
