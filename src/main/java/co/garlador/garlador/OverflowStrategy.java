package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * What a recording keeps once it has more frames than maxFrames.
 */
@Keep
public enum OverflowStrategy {
  /** The last maxFrames frames. */
  LATEST,
  /** maxFrames frames spread over the whole recording, thinned as it grows. */
  TIMELAPSE,
  /** The frames around the highest score, placed in the window by peakLocation. */
  HIGHLIGHT
}
