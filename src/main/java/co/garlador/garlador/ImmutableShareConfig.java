/*
 * Holds the share settings as nullable fields whose getters substitute defaults: a stock message
 * and modal title, LINK as the strategy, 0 for the fallback image and an empty recording id.
 * createShare packs the url and data fields with a referral code into a Share. toString prints the
 * fields themselves, so unset values show as null rather than as their defaults.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Defines the message and content shared from the app.
 * <p>
 * The fallback image parameters provide alternative content for recipients who can't see the gif.
 * </p>
 */
class ImmutableShareConfig {
  @Keep
  @NonNull
  public String getMessage() {
    return message == null ? "Check out this game I'm playing!" : message;
  }


  @Keep
  public int getFallbackImage() {
    if (fallbackImage == null) {
      return 0;
    }
    return fallbackImage;
  }

  @Keep
  @Nullable
  public String getFallbackImageAsset() {
    return fallbackImageAsset;
  }

  @Keep
  @NonNull
  public String getRecordingId() {
    return recordingId != null ? recordingId : "";
  }

  @Keep
  @Nullable

  public Uri getUrl() {
    return url;
  }

  @Keep
  public SharingStrategy getStrategy() {
    return strategy == null ? SharingStrategy.LINK : strategy;
  }

  @Keep
  @Nullable
  public Map<String, String> getData() {
    return data;
  }

  @Keep
  @NonNull
  public String getModalTitle() {
    return modalTitle == null ? "Share GIF" : modalTitle;
  }

  /**
   * Creates a share with this config's url and data and the given referral code.
   */
  @NonNull
  Share createShare(@NonNull ReferralCode referralCode) {
    // Passes the url and data fields as they are, so either can be null.
    return new Share(this.url, this.data, referralCode);
  }

  String recordingId;
  Uri url;
  SharingStrategy strategy;
  Map<String, String> data;
  String message;
  String modalTitle;
  @DrawableRes
  Integer fallbackImage;
  String fallbackImageAsset;

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("ShareConfig(");

    result.append("recordingId=");
    result.append(this.recordingId);

    result.append(",strategy=");
    result.append(strategy == null ? "null" : strategy.name());

    result.append(",fallbackImageAsset=");
    result.append(fallbackImageAsset == null ? "null" : fallbackImageAsset);

    result.append(",fallbackImage=");
    result.append(fallbackImage);

    result.append(",url=");
    result.append(url == null ? "null" : url);

    result.append(",data=");
    // Example: data {a=1, b=2} prints as (a=1,b=2) in the map's iteration order, and an empty map
    // prints as ().
    if (this.data == null) {
      result.append("null");
    } else {
      result.append("(");
      for (Map.Entry<String, String> entry : data.entrySet()) {
        result.append(entry.getKey());
        result.append("=");
        result.append(entry.getValue());
        result.append(",");
      }
      // An empty map appended no comma, so deleting without this check would remove the opening
      // parenthesis.
      if (!data.isEmpty()) {
        // Drop the trailing separator
        result.deleteCharAt(result.length() - 1);
      }
      result.append(")");
    }

    result.append(",modalTitle=");
    if (this.modalTitle == null) {
      result.append("null");
    } else {
      result.append("\"");
      result.append(modalTitle);
      result.append("\"");
    }

    result.append(")");
    return result.toString();
  }
}
