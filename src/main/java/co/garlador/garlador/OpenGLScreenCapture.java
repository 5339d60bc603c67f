package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures what OpenGL ES renders: the render thread reads its frame back after rendering (see
 * Garlador.notifyRenderComplete) when a capture asks for one.
 */
class OpenGLScreenCapture extends ViewCapturer {

  private final int glesVersion;
  private final double scale;

  OpenGLScreenCapture(int glesVersion, double scale) {
    this.glesVersion = glesVersion;
    this.scale = scale;
  }

  @Override
  protected void prepare(View source) {
    // The GLES version goes to the native side as a string.
    JNI.initCapture(scale, Integer.toString(glesVersion));
  }

  @Nullable
  @Override
  public FrameSink capture(@Nullable View source, @Nullable Rect boundsIn) {
    super.capture(source, boundsIn);
    // Nothing is captured until prepared.
    if (!isPrepared()) {
      return null;
    }
    // Asks the render thread for its next frame; a frame read back earlier is taken if there is one.
    JNI.signalCapture();
    FrameSink sink = getScreenSize();
    // A zero size means no frame has been read back yet.
    if (sink.width <= 0 || sink.height <= 0) {
      return null;
    }
    if (sink.width != getWidth() || sink.height != getHeight()) {
      setSize(sink.width, sink.height);
    }
    // Each capture gets a new buffer of 4 bytes per pixel: 1080x1920 needs 8,294,400 bytes.
    sink.pixels = JNI.readFrame(new byte[sink.width * sink.height * 4]);
    // A null read means no frame.
    return sink.pixels != null ? sink : null;
  }

  /**
   * Drops a frame read back earlier, so the next capture gets a fresh one.
   */
  @Override
  void reset() {
    JNI.resetCaptureBuffers();
  }

  @Override
  void release() {
    JNI.releaseCapture();
  }
}
