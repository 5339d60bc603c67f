/*
 * The fluent setters write the inherited fields and return this, so calls can be chained. merge
 * layers an override over this config into a fresh ImmutableShareConfig and changes neither input.
 * Each field is chosen on its own: the override's value when it is non-null, otherwise this
 * config's value.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Builder for the share settings; merge gives the immutable settings a share runs with.
 */
public class ShareConfig extends ImmutableShareConfig {

  @Keep
  @NonNull
  public ShareConfig recordingId(@Nullable String recordingId) {
    this.recordingId = recordingId;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig modalTitle(@Nullable String modalTitle) {
    this.modalTitle = modalTitle;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig url(@Nullable Uri url) {
    this.url = url;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig strategy(@Nullable SharingStrategy strategy) {
    this.strategy = strategy;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig data(@Nullable Map<String, String> data) {
    this.data = data;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig message(@Nullable String message) {
    this.message = message;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
    this.fallbackImage = fallbackImage;
    return this;
  }

  @Keep
  @NonNull
  public ShareConfig fallbackImageAsset(@Nullable String fallbackImageAsset) {
    this.fallbackImageAsset = fallbackImageAsset;
    return this;
  }

  /**
   * Values set on the override win; unset (null) ones keep this config's value.
   */
  @NonNull
  ImmutableShareConfig merge(@Nullable ShareConfig override) {
    // A null override acts as an empty config, so every field falls back to this config's value.
    if (override == null) {
      override = new ShareConfig();
    }
    ImmutableShareConfig merged = new ImmutableShareConfig();
    merged.recordingId = or(override.recordingId, recordingId);
    merged.url = or(override.url, url);
    merged.strategy = or(override.strategy, strategy);
    // Maps are taken whole, not merged by key: an override of {a=1} over {a=0, b=2} gives {a=1}.
    merged.data = or(override.data, data);
    merged.message = or(override.message, message);
    merged.modalTitle = or(override.modalTitle, modalTitle);
    merged.fallbackImage = or(override.fallbackImage, fallbackImage);
    merged.fallbackImageAsset = or(override.fallbackImageAsset, fallbackImageAsset);
    return merged;
  }

  /**
   * For example, or(null, "x") gives "x" and or("y", "x") gives "y".
   */
  private static <T> T or(@Nullable T value, @Nullable T otherwise) {
    return value != null ? value : otherwise;
  }
}
