/*
 * Renders a View straight into a new ARGB_8888 bitmap held by a FrameSink. prepare rejects a null
 * view and one with zero width or height. capture first calls the base class's capture and returns
 * null unless isPrepared() then reports true. It sizes the output from the bounds and the scale,
 * and draws the view through a scaled, translated canvas.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures a view by drawing it into a bitmap, scaled by the capture scale (0 or less: full size)
 * and cut to the crop rectangle when there is one.
 */
class ViewScreenCapture extends ViewCapturer {

  private final double scale;

  ViewScreenCapture(double scale) {
    // A scale of 0 or less becomes 1.0, so the factor itself never shrinks the output to zero.
    this.scale = scale > 0 ? scale : 1.0;
  }

  @Override
  protected void prepare(View source) throws ViewCaptureException {
    if (source == null) {
      throw new ViewCaptureException("No view to capture");
    }
    if (source.getWidth() <= 0 || source.getHeight() <= 0) {
      throw new ViewCaptureException("The view has not been laid out yet");
    }
  }

  @Nullable
  @Override
  public FrameSink capture(@Nullable View source, @Nullable Rect boundsIn) {
    super.capture(source, boundsIn);
    if (!isPrepared() || source == null) {
      return null;
    }
    Rect bounds = boundsIn != null ? boundsIn : new Rect(0, 0, source.getWidth(), source.getHeight());
    // The casts truncate: bounds of 200x101 at scale 0.5 give a 100x50 bitmap. A crop only a pixel
    // or two wide can truncate to 0 and return null below.
    int width = (int) (bounds.width() * scale);
    int height = (int) (bounds.height() * scale);
    if (width <= 0 || height <= 0) {
      return null;
    }
    if (width != getWidth() || height != getHeight()) {
      setSize(width, height);
    }

    FrameSink sink = new FrameSink(width, height);
    sink.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(sink.bitmap);
    // Scale is applied before translate, so the translate is in view pixels. A bounds.left of 40
    // at scale 0.5 moves the drawing 20 bitmap pixels left, which puts the crop's corner at the
    // bitmap origin.
    canvas.scale((float) scale, (float) scale);
    canvas.translate(-bounds.left, -bounds.top);
    source.draw(canvas);
    return sink;
  }
}
