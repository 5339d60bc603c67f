/*
 * Collects recording settings through chained setters, each storing one value on the inherited
 * fields and returning this. merge then pairs this config, as the base, with an optional override
 * and copies the result field by field into a new ImmutableRecordingConfig, the override winning
 * wherever it set a value.
 */
package co.garlador.garlador;

import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Builder for the recording settings; merge gives the immutable settings a recording runs with.
 */
public class RecordingConfig extends ImmutableRecordingConfig {

  @Keep
  @NonNull
  public RecordingConfig id(@Nullable String recordingId) {
    // Passing null leaves the id unset, so a merge falls back to the other config's id.
    this.recordingId = recordingId;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig maxFrames(int maxFrames) {
    this.maxFrames = maxFrames;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig frameRate(int frameRate) {
    this.frameRate = frameRate;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig playbackFrameRate(int playbackFrameRate) {
    this.playbackFrameRate = playbackFrameRate;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig lastFrameDelay(int lastFrameDelay) {
    this.lastFrameDelay = lastFrameDelay;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig peakLocation(double peakLocation) {
    this.peakLocation = peakLocation;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig overflowStrategy(@NonNull OverflowStrategy overflowStrategy) {
    // An enum constant is always reachable, so the weak reference is never cleared.
    this.overflowStrategyRef = new WeakReference<>(overflowStrategy);
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameOverlayDrawable) {
    this.lastFrameOverlayDrawable = lastFrameOverlayDrawable;
    return this;
  }

  @Keep
  @NonNull
  public RecordingConfig lastFrameOverlayAsset(@Nullable String lastFrameOverlayAsset) {
    this.lastFrameOverlayAsset = lastFrameOverlayAsset;
    return this;
  }

  /**
   * Values set on the override win; unset (null) ones keep this config's value.
   */
  @NonNull
  ImmutableRecordingConfig merge(@Nullable RecordingConfig override) {
    // With no override, every field of the merged settings comes from this config.
    if (override == null) {
      override = new RecordingConfig();
    }
    // The result is a new object, so setting values on this builder afterwards does not change
    // settings already merged.
    ImmutableRecordingConfig merged = new ImmutableRecordingConfig();
    merged.recordingId = or(override.recordingId, recordingId);
    merged.maxFrames = or(override.maxFrames, maxFrames);
    merged.lastFrameOverlayDrawable = or(override.lastFrameOverlayDrawable, lastFrameOverlayDrawable);
    merged.lastFrameOverlayAsset = or(override.lastFrameOverlayAsset, lastFrameOverlayAsset);
    // Worked example: base frameRate 30 and override frameRate unset gives 30; override set to 60
    // gives 60.
    merged.frameRate = or(override.frameRate, frameRate);
    merged.playbackFrameRate = or(override.playbackFrameRate, playbackFrameRate);
    // The reference itself is chosen, not the enum it holds; an override that never had its
    // strategy set keeps the base's reference.
    merged.overflowStrategyRef = or(override.overflowStrategyRef, overflowStrategyRef);
    merged.lastFrameDelay = or(override.lastFrameDelay, lastFrameDelay);
    merged.peakLocation = or(override.peakLocation, peakLocation);
    // cropRect has no setter in this builder; it is merged from whatever the inherited fields
    // hold.
    merged.cropRect = or(override.cropRect, cropRect);
    return merged;
  }

  private static <T> T or(@Nullable T value, @Nullable T otherwise) {
    // When neither side set a value the result is null, and the merged field stays unset.
    return value != null ? value : otherwise;
  }
}
