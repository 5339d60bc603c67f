/*
 * Holds recording settings as nullable fields whose getters fall back to fixed defaults when
 * unset: 10 fps capture, 12 fps playback, a 1000 ms last-frame delay, 50 frames and the LATEST
 * overflow strategy. The last-frame overlay is built on demand from either a drawable resource or
 * an asset path and then cached. createRecording turns the chosen strategy enum into a
 * BaseOverflowStrategy, stores it in the strategy field and hands the whole config to a new
 * Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

/**
 * Recording settings: frame rates, frame limit, overflow strategy and the
 * overlay added to the last frame. Unset values fall back to defaults.
 */
class ImmutableRecordingConfig {

  private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

  @NonNull
  @Keep
  public String getRecordingId() {
    return recordingId == null ? "" : recordingId;
  }

  @Nullable
  Rect getCropRect() {
    return cropRect;
  }

  @Keep
  public int getFrameRate() {
    if (frameRate == null) {
      return 10;
    }
    return frameRate;
  }

  @Keep
  public int getPlaybackFrameRate() {
    if (playbackFrameRate == null) {
      return 12;
    }
    return playbackFrameRate;
  }

  @Keep
  public int getLastFrameDelay() {
    if (lastFrameDelay == null) {
      return 1000;
    }
    return lastFrameDelay;
  }

  @Keep
  public double getPeakLocation() {
    if (peakLocation == null) {
      return 0.7;
    }
    return peakLocation;
  }

  @Keep
  @NonNull
  public OverflowStrategy getOverflowStrategy() {
    // A null or cleared reference gets the LATEST default.
    OverflowStrategy strategy = overflowStrategyRef == null ? null : overflowStrategyRef.get();
    return strategy == null ? DEFAULT_OVERFLOW_STRATEGY : strategy;
  }

  @Keep
  public int getMaxFrames() {
    if (maxFrames == null) {
      return 50;
    }
    return maxFrames;
  }

  @Keep
  public int getLastFrameOverlay() {
    if (lastFrameOverlayDrawable == null) {
      return 0;
    }
    return lastFrameOverlayDrawable;
  }

  @Keep
  @Nullable
  public String getLastFrameOverlayAsset() {
    return lastFrameOverlayAsset;
  }

  @Nullable
  FrameOverlay getOrCreateFrameOverlay() {
    // Only a non-null overlay is cached; when neither source is set the fields are checked again
    // on every call.
    if (this.frameOverlay != null) {
      return this.frameOverlay;
    }

    // The drawable wins when both sources are set, and once an overlay is cached, later changes to
    // either field don't replace it.
    if (lastFrameOverlayDrawable != null) {
      this.frameOverlay = new DrawableFrameOverlay(lastFrameOverlayDrawable);
    } else if (lastFrameOverlayAsset != null) {
      this.frameOverlay = new AssetFrameOverlay(lastFrameOverlayAsset);
    } else {
      this.frameOverlay = null;
    }

    return this.frameOverlay;
  }

  @Override
  public String toString() {
    // Prints the defaulted getter values rather than the raw fields, and building the string can
    // create and cache the frame overlay.
    return String.format(
        Locale.ENGLISH,
        "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
        getRecordingId(),
        getMaxFrames(),
        getLastFrameDelay(),
        getFrameRate(),
        getPlaybackFrameRate(),
        getOverflowStrategy(),
        getOrCreateFrameOverlay() == null ? "lastFrameOverlay=null" : getOrCreateFrameOverlay().toString()
    );
  }

  String recordingId;
  FrameOverlay frameOverlay;
  Integer maxFrames;
  Integer lastFrameOverlayDrawable;
  String lastFrameOverlayAsset;
  Integer frameRate;
  Integer playbackFrameRate;
  // Not saved with a recording, whose own strategy is saved instead; Gson can't write a Reference.
  transient Reference<OverflowStrategy> overflowStrategyRef;

  BaseOverflowStrategy strategy;

  Integer lastFrameDelay;
  Double peakLocation;
  Rect cropRect;

  Recording createRecording(Context context) {
    // The strategy is assigned before the Recording is built, so the config it receives already
    // holds it; each call replaces any earlier strategy instance.
    this.strategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
    return new Recording(this);
  }
}
