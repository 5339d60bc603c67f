package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Represents an overlay - the combination of an image to put on top and the rules for how to apply this image.
 *
 * Use the factory methods in this class to instantiate one of its subtypes.
 */
abstract class FrameOverlay {
  /**
   * Drawing with the identity matrix puts the scaled overlay at the top-left with no transform.
   */
  private static final transient Matrix IDENTITY_MATRIX = new Matrix();

  /**
   * Create a FrameOverlay which uses the given drawable as an image.
   *
   * @return FrameOverlay
   */
  static FrameOverlay ofDrawable(int drawableResource) {
    return new DrawableFrameOverlay(drawableResource);
  }

  /**
   * Create a FrameOverlay which uses the given asset as an image.
   *
   * @return FrameOverlay
   */
  static FrameOverlay ofAsset(String asset) {
    return new AssetFrameOverlay(asset);
  }

  @NonNull
  File applyToLastFrame(Context context, File lastFrameFile)  {
    // The result is written next to the source frame as "-1", and that file is overwritten on
    // every call.
    File newFrameFile = new File(lastFrameFile.getParentFile(), "-1");

    // Draw the overlay over the last frame, return the result as a file.

    BitmapFileCodec frameDecoder = ServiceLocator.getInstance().getFrameDecoder();
    Bitmap bitmap = frameDecoder.decodeFile(lastFrameFile.getAbsolutePath());
    // If decoding fails, the untouched last frame is kept so the recording is still usable.
    if (bitmap == null) {
      GarladorLog.warn("Failed to read last frame, unable to apply last frame overlay.");
      return lastFrameFile;
    }
    Bitmap lastFrameWithOverlay = drawOverlay(context, bitmap);
    // The copied bitmap is recycled whether or not saving worked; on failure the original file is
    // returned.
    boolean ok = frameDecoder.saveBitmap(lastFrameWithOverlay, newFrameFile);
    lastFrameWithOverlay.recycle();
    if (!ok) {
      return lastFrameFile;
    }
    return newFrameFile;
  }

  @NonNull
  Bitmap drawOverlay(@NonNull Context context, @NonNull Bitmap bitmap) {
    long startTime = System.nanoTime();
    // Drawing goes onto a mutable ARGB copy, so the input bitmap is left unchanged.
    Bitmap lastFrameWithOverlay = bitmap.copy(Bitmap.Config.ARGB_8888, true);

    try (InputStream overlayImageSource = this.open(context)) {
      drawOverlayImage(lastFrameWithOverlay, overlayImageSource);
      GarladorLog.debug("lastFrameOverlay", this.getSource());
    } catch (IOException e) {
      GarladorLog.debug("Failed to add the last frame overlay image, got %s (traceback: %s)", e.getMessage(), GarladorLog.stackTraceOf(e));
      GarladorLog.debug("lastFrameOverlay", "error");
      GarladorLog.debug("lastFrameOverlayError", e.getMessage());
      // On failure the unmodified input is returned; the copy is not recycled.
      return bitmap;
    } catch (RuntimeException e) {
      GarladorLog.debug("lastFrameOverlay", "error");
      GarladorLog.debug("lastFrameOverlayError", e.getMessage());
      GarladorLog.exception(e);
      return bitmap;
    }

    GarladorLog.logTiming("getLastFrameWithOverlay", startTime);
    return lastFrameWithOverlay;
  }

  /**
   * Open the stream you want to use to load the image into the overlay.
   *
   * @return InputStream
   */
  abstract InputStream open(Context context) throws IOException;

  /**
   * Get a string identifying the source of the overlay - Either the path of an asset or string identifying a specific drawable.
   *
   * @return String
   */
  abstract String getSource();

  /**
   * If the overlay can't be decoded, the frame is left as it is. A stream that can't be read
   * throws IOException, which drawOverlay catches.
   */
  private void drawOverlayImage(Bitmap lastFrameWithOverlay, InputStream overlayImageSource) {
    long startTime = System.nanoTime();
    Bitmap overlayImage = BitmapFactory.decodeStream(overlayImageSource, null, null);
    if (overlayImage == null) {
      GarladorLog.warn("Last frame overlay could not be decoded, skipping");
      GarladorLog.debug("lastFrameOverlay", "error");
      GarladorLog.debug("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
      return;
    }
    GarladorLog.debug("lastFrameOverlayHeight", overlayImage.getHeight());
    GarladorLog.debug("lastFrameOverlayWidth", overlayImage.getWidth());
    // The overlay is stretched to the frame's exact size without keeping its aspect ratio, e.g.
    // 100x50 on a 400x400 frame.
    Bitmap scaledOverlay = Bitmap.createScaledBitmap(
        overlayImage,
        lastFrameWithOverlay.getWidth(),
        lastFrameWithOverlay.getHeight(),
        false);
    Canvas canvas = new Canvas(lastFrameWithOverlay);
    canvas.drawBitmap(scaledOverlay, IDENTITY_MATRIX, null);
    GarladorLog.logTiming("addLastFrameOverlay", startTime);
  }

  @Override
  public String toString() {
    if (this instanceof AssetFrameOverlay) {
      return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).asset;
    } else if (this instanceof DrawableFrameOverlay) {
      return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).drawableResource;
    } else {
      return "lastFrameOverlay=unknown";
    }
  }

  /**
   * Reads whichever key is present, "filePath" before "drawableResource", and returns null if
   * neither is there.
   */
  static class Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {

    @Override
    public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      JsonObject obj = json.getAsJsonObject();

      JsonElement path = obj.get("filePath");
      if (path != null) {
        return FrameOverlay.ofAsset(path.getAsString());
      }

      JsonElement drawable = obj.get("drawableResource");
      if (drawable != null) {
        return FrameOverlay.ofDrawable(drawable.getAsInt());
      }

      return null;
    }

    @Override
    public JsonElement serialize(FrameOverlay overlay, Type typeOfSrc, JsonSerializationContext context) {
      // Each subtype is serialized under its concrete class; an unknown subtype gives null.
      if (overlay instanceof AssetFrameOverlay) {
        return context.serialize(overlay, AssetFrameOverlay.class);
      } else if (overlay instanceof DrawableFrameOverlay) {
        return context.serialize(overlay, DrawableFrameOverlay.class);
      }
      return null;
    }

  }
}
