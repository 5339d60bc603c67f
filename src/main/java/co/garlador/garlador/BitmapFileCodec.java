/*
 * Wraps BitmapFactory decoding and PNG encoding of frame files; FallbackNativeBridge saves its
 * frames through it via ServiceLocator.getFrameDecoder.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads frame files into bitmaps and writes bitmaps as PNG files.
 */
class BitmapFileCodec {

  Bitmap decodeFile(String path) {
    return BitmapFactory.decodeFile(path);
  }

  Bitmap decodeFile(String path, BitmapFactory.Options options) {
    return BitmapFactory.decodeFile(path, options);
  }

  boolean saveBitmap(Bitmap bitmap, File file) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      // PNG is lossless, so the quality of 100 has no effect. Compress returns false when encoding
      // fails.
      return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      // A file that can't be opened is logged and reported as false; the finally block still
      // closes the stream.
      GarladorLog.exception(e);
      return false;
    } finally {
      HandlerThreads.closeQuietly(out);
    }
  }
}
