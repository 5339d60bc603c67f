/*
 * An overlay backed by a drawable resource id, opened as a raw resource stream.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.InputStream;

/**
 * An overlay image read from a drawable resource.
 */
class DrawableFrameOverlay extends FrameOverlay {

  final int drawableResource;

  DrawableFrameOverlay(int drawableResource) {
    this.drawableResource = drawableResource;
  }

  @Override
  InputStream open(Context context) {
    return context.getResources().openRawResource(drawableResource);
  }

  @Override
  String getSource() {
    // Resource id 42, for example, gives "drawable/42".
    return "drawable/" + drawableResource;
  }
}
