package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the maxFrames frames around the frame at which the highest score was registered, with the
 * peak at peakLocation within them. Until a score comes, and until enough frames follow the peak,
 * the window ends at the newest frame. The last maxFrames frames are kept as well, in case a
 * higher score comes.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {

  private int maxFrames;
  private int framesBeforePeak;
  private int count;
  /**
   * Index of the frame with the highest score, or -1 before any score.
   */
  private int peak = -1;
  private int score;

  HighlightOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  void initialize(Recording recording) {
    // Only the first call sets things up. A strategy restored by fromJsonData keeps its saved
    // state and directory.
    if (getRecording() == null) {
      this.maxFrames = recording.getMaxFrames();
      // Where the peak sits in the window, rounded: peakLocation 0.5 with maxFrames 10 gives
      // round(4.5) = 5 frames before the peak and 4 after it.
      this.framesBeforePeak = (int) Math.round(recording.getPeakLocation() * (maxFrames - 1));
      File directory = RecordingSession.newFrameDirectory(context, recording);
      setRecording(new RecordingSession(new FrameFileStorage(directory)));
    }
  }

  @Override
  synchronized JsonObject toJsonData(JsonSerializationContext serializationContext) {
    JsonObject json = new JsonObject();
    json.addProperty("directory", getRecording().storage.directory.getPath());
    json.addProperty("maxFrames", maxFrames);
    json.addProperty("framesBeforePeak", framesBeforePeak);
    json.addProperty("count", count);
    json.addProperty("peak", peak);
    json.addProperty("score", score);
    return json;
  }

  @Override
  synchronized void fromJsonData(JsonObject json) {
    if (json == null) {
      return;
    }
    setRecording(new RecordingSession(new FrameFileStorage(new File(json.get("directory").getAsString()))));
    maxFrames = json.get("maxFrames").getAsInt();
    framesBeforePeak = json.get("framesBeforePeak").getAsInt();
    count = json.get("count").getAsInt();
    peak = json.get("peak").getAsInt();
    score = json.get("score").getAsInt();
  }

  /**
   * A score above the highest so far makes the newest frame the peak.
   */
  @Override
  synchronized void registerScoreChange(int newScore) {
    if (peak < 0 || newScore > score) {
      score = newScore;
      // The newest frame is count - 1. Before any frame is added, frame 0 becomes the peak.
      peak = Math.max(count - 1, 0);
      deleteUnneededFrames();
    }
  }

  @Override
  synchronized int getRecordingScore() {
    return score;
  }

  @Override
  synchronized void addFrame(FrameSink frame) {
    // The frame is stored under the index from before the increment.
    getRecording().storage.write(frame, count++);
    deleteUnneededFrames();
  }

  @Override
  synchronized List<File> getFrameFiles() {
    List<File> window = new ArrayList<>();
    for (File file : super.getFrameFiles()) {
      // File names are frame indices. Any other name makes parseInt throw.
      if (inWindow(Integer.parseInt(file.getName()))) {
        window.add(file);
      }
    }
    return window;
  }

  private boolean inWindow(int index) {
    int end = count - 1;
    if (peak >= 0) {
      // The window ends maxFrames - 1 - framesBeforePeak frames after the peak, or at the newest
      // frame if that comes first. With maxFrames 10, framesBeforePeak 5 and peak 20, the end is
      // 24.
      end = Math.min(end, peak + maxFrames - 1 - framesBeforePeak);
    }
    // This always spans exactly maxFrames indices, for example 15 to 24 for an end of 24.
    return index > end - maxFrames && index <= end;
  }

  private void deleteUnneededFrames() {
    for (File file : getRecording().storage.files()) {
      int index = Integer.parseInt(file.getName());
      // A frame stays on disk if it is in the window or among the last maxFrames frames, because a
      // later higher score may move the window there.
      if (!inWindow(index) && index < count - maxFrames) {
        file.delete();
      }
    }
  }

  @Override
  String getName() {
    return OverflowStrategy.HIGHLIGHT.toString();
  }

  @Override
  int getMaxFrames() {
    return maxFrames;
  }
}
