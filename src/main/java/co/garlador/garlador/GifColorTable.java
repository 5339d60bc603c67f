package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * How the GIF encoder picks the 256 colours of a GIF; libValue is the mode the encoder library
 * takes.
 */
@Keep
public enum GifColorTable {
  /** One fixed table of evenly spread colours for every frame; the fastest. */
  FIXED(0),
  /** One table for the whole GIF, from the colours of all frames, analysed before encoding. */
  ANALYZE_FIRST(1),
  /** A table for each frame, from that frame's own colours. */
  DYNAMIC(2);

  /**
   * Passed to the encoder library as its mode number, so these values must not be renumbered.
   */
  final int libValue;

  GifColorTable(int libValue) {
    this.libValue = libValue;
  }
}
