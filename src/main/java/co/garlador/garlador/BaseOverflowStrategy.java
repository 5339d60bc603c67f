package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Base class for overflow strategies.
 */
abstract class BaseOverflowStrategy {

  /**
   * Transient so it isn't serialized.
   */
  protected final transient Context context;

  /**
   * Current recording; volatile so updates through setRecording are visible to other threads.
   * Transient: each strategy saves its frames in toJsonData.
   */
  private volatile transient RecordingSession recording;

  /**
   * Instantiate an OverflowStrategy for the given values.
   *
   * @return created strategy
   */
  static BaseOverflowStrategy create(Context context, OverflowStrategy overflowStrategy) {
    // An unknown value lands in the default branch, so callers always get a strategy back and
    // never null.
    switch (overflowStrategy) {
      case LATEST:
        return new LatestOverflowStrategy(context);
      case TIMELAPSE:
        return new TimelapseOverflowStrategy(context);
      case HIGHLIGHT:
        return new HighlightOverflowStrategy(context);
      default:
        // Log but don't crash.
        GarladorLog.debug("Invalid overflow strategy given, using latest instead");
        return new LatestOverflowStrategy(context);
    }
  }

  /**
   * Only the context is set here; the recording stays null until setRecording is called.
   */
  protected BaseOverflowStrategy(Context context) {
    this.context = context;
  }

  /**
   * Initializes with new recording reference.
   */
  abstract void initialize(Recording recording);

  /**
   * Serialize this strategy.
   *
   * @return json
   */
  abstract JsonObject toJsonData(JsonSerializationContext serializationContext);

  /**
   * Deserialize json to this instance.
   *
   * @param json data
   */
  abstract void fromJsonData(JsonObject json);

  /**
   * Notifies the strategy that we have a new score.
   */
  void registerScoreChange(int newScore) {
    // Only valid for the highlight overflow strategy; log and continue.
    GarladorLog.debug("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
  }

  /**
   * Get the current recording score.
   *
   * @return recording score
   */
  int getRecordingScore() {
    // Only valid for the highlight overflow strategy.
    GarladorLog.debug("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getName());
    // Zero is what any strategy other than highlight reports, since only highlight keeps a score.
    return 0;
  }

  /**
   * Add a frame to the internal frame buffer.
   */
  abstract void addFrame(FrameSink frame);

  /**
   * Returns whether the current recording accept more frames.
   *
   * @param isLastFrameSaved Whether or not the recording's last frame is currently saved
   * @return true if it accepts more frames, false otherwise
   */
  boolean acceptsFrame(boolean isLastFrameSaved) {
    // Accepts every frame by default; a strategy that caps or thins frames has to override this.
    return true;
  }

  /**
   * Returns this strategy's unique name.
   *
   * @return name
   */
  abstract String getName();

  /**
   * Return the max number of frames for this strategy.
   *
   * @return the max number of frames
   */
  abstract int getMaxFrames();

  @NonNull
  List<File> getFrameFiles() {
    // Before a recording is set there are no files, so this gives an empty list rather than null.
    if (recording == null) {
      return Collections.emptyList();
    }

    return recording.getFiles();
  }

  /**
   * May be null until setRecording has been called.
   */
  RecordingSession getRecording() {
    return recording;
  }

  void setRecording(RecordingSession recording) {
    this.recording = recording;
  }

  /**
   * Writes a strategy as {"name", "data"} and rebuilds it from that shape with the context given
   * here.
   */
  static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {
    private final Context context;

    public Serializer(Context context) {
      this.context = context;
    }

    @Override
    public JsonElement serialize(BaseOverflowStrategy strategy, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject obj = new JsonObject();
      obj.addProperty("name", strategy.getName());
      obj.add("data", strategy.toJsonData(context));
      return obj;
    }

    @Override
    public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      JsonObject obj = json.getAsJsonObject();
      // A name that matches neither LATEST nor HIGHLIGHT, including a misspelt one, falls through to
      // timelapse.
      String name = obj.get("name").getAsString();
      BaseOverflowStrategy strategy;
      JsonObject data = obj.getAsJsonObject("data");
      if (name.equals(OverflowStrategy.LATEST.toString())) {
        strategy = new LatestOverflowStrategy(this.context);
      } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
        strategy = new HighlightOverflowStrategy(this.context);
      } else {
        strategy = new TimelapseOverflowStrategy(this.context);
      }
      // Missing "data" is handed on as is; each strategy decides how to treat it.
      strategy.fromJsonData(data);
      return strategy;
    }
  }
}
