package co.garlador.garlador;

import android.graphics.Bitmap;

/**
 * One captured frame: its size and either a bitmap drawn from a view or RGBA pixels read back from
 * OpenGL (bottom row first). Used with neither for a plain size.
 */
class FrameSink {

  final int width;
  final int height;
  Bitmap bitmap;
  /**
   * RGBA at 4 bytes per pixel. It is used only when bitmap is null.
   */
  byte[] pixels;

  FrameSink(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
