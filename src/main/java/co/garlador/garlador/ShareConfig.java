package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

  /**
   * Values set on the override win; unset (null) ones keep this config's value.
   */
  @NonNull
  ImmutableShareConfig merge(@Nullable ShareConfig override) {
    if (override == null) {
      override = new ShareConfig();
    }
    ImmutableShareConfig merged = new ImmutableShareConfig();
    merged.recordingId = or(override.recordingId, recordingId);
    merged.url = or(override.url, url);
    merged.strategy = or(override.strategy, strategy);
    merged.data = or(override.data, data);
    merged.message = or(override.message, message);
    merged.modalTitle = or(override.modalTitle, modalTitle);
    merged.fallbackImage = or(override.fallbackImage, fallbackImage);
    merged.fallbackImageAsset = or(override.fallbackImageAsset, fallbackImageAsset);
    return merged;
  }

  private static <T> T or(@Nullable T value, @Nullable T otherwise) {
    return value != null ? value : otherwise;
  }
}
