package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Encodes a recording's frames into a share's media file on a thread of its own, then uploads it:
 * a GIF, or a PNG of the last frame for a one-frame recording. The MP4 is ScreencastRecorder's.
 */
class MediaEncoder {

  /**
   * There is one shared instance per type. Each has its own handler thread, so encodes of one type
   * run one after another.
   */
  private static final MediaEncoder GIF = new MediaEncoder(ShareType.GIF);
  private static final MediaEncoder PNG = new MediaEncoder(ShareType.PNG);
  @Nullable
  private static ScreencastRecorder screencastRecorder;

  final ShareType type;
  private final Handler handler;

  MediaEncoder(ShareType type) {
    this.type = type;
    this.handler = HandlerThreads.createHandler("MediaEncoder-" + type);
  }

  /**
   * The encoder of a one-frame recording.
   */
  static MediaEncoder getDefault() {
    return PNG;
  }

  /**
   * The encoders of a recording with several frames: GIF, and MP4 where the device can encode
   * video.
   */
  static synchronized List<MediaEncoder> forDevice(Context context) {
    // GIF is always first. The screencast recorder is made once and reused by later shares.
    List<MediaEncoder> encoders = new ArrayList<>();
    encoders.add(GIF);
    if (ShareType.MP4.isSupported(context)) {
      if (screencastRecorder == null) {
        screencastRecorder = new ScreencastRecorder();
      }
      encoders.add(screencastRecorder);
    }
    return encoders;
  }

  /**
   * The encoders that make images from the frames; the screencast recorder is not among them.
   */
  static List<MediaEncoder> getEncoders(Context context) {
    // A new list is returned on each call, so callers may change it.
    return new ArrayList<>(Arrays.asList(GIF, PNG));
  }

  /**
   * The MP4 encoder, once a share on a device that can encode video has made it.
   */
  @Nullable
  static synchronized ScreencastRecorder getScreencastRecorder() {
    return screencastRecorder;
  }

  /**
   * Runs the callback once the encoding queued so far is done.
   */
  void finish(CountDownTask callback) {
    // This runs after everything posted earlier to this encoder's handler, because a handler runs
    // its tasks in posting order.
    handler.post(callback);
  }

  void encode(final Context context, final Recording recording, ImmutableShareConfig shareConfig,
              final Share share, final ApiClient apiClient, @Nullable final CyclicBarrier barrier) {
    // Read now: the next capture clears the media identifier.
    final File file = type.fileFor(context, recording.getRecordingId(), recording.getMediaId());
    handler.post(new Runnable() {
      @Override
      public void run() {
        long startTime = System.nanoTime();
        try {
          // This waits up to 2 seconds for captures that are still queued before taking the
          // frames.
          PreviewData previewData = PreviewData.create(context, recording);
          // The encoders of one share meet once each has its frames, so none reads the last frame
          // while another still writes its overlay.
          if (barrier != null) {
            // A timeout throws, which breaks the barrier for the other encoders. The exception is
            // caught below, so nothing is uploaded.
            barrier.await(10, TimeUnit.SECONDS);
          }
          // An empty recording or a failed write only logs a warning. Nothing is uploaded.
          if (previewData.getNumberOfFrames() > 0 && write(previewData, file)) {
            GarladorLog.logTiming("encode-" + type, startTime);
            apiClient.uploadGif(context, type, file, share);
          } else {
            GarladorLog.warn("Failed to encode %s", file.getName());
          }
        } catch (Exception e) {
          // Any failure in encoding or uploading ends here, logged and not rethrown.
          GarladorLog.logException(e);
        }
      }
    });
  }

  boolean write(PreviewData previewData, File file) throws IOException {
    BitmapFileCodec decoder = ServiceLocator.getInstance().getFrameDecoder();
    if (type == ShareType.PNG) {
      // PNG takes only the last frame, which is the one carrying any overlay.
      Bitmap last = decoder.decodeFile(previewData.frames.get(previewData.frames.size() - 1).path);
      return last != null && decoder.saveBitmap(last, file);
    }
    // The first frame fixes the GIF's size. Later frames of another size are scaled to it.
    Bitmap first = decoder.decodeFile(previewData.frames.get(0).path);
    if (first == null) {
      return false;
    }
    int width = first.getWidth();
    int height = first.getHeight();
    // Only the size is needed here. The frame is decoded again in the passes below.
    first.recycle();
    GifEncoder gif = new GifEncoder(width, height, file.getPath());
    // With an analysed colour table, every frame is analysed before any is written, so each frame
    // is decoded twice.
    if (gif.colorTable == GifColorTable.ANALYZE_FIRST) {
      for (PreviewFrame frame : previewData.frames) {
        byte[] pixels = pixelsOf(decoder, frame, width, height);
        if (pixels != null) {
          gif.analyzeFrame(pixels);
        }
      }
    }
    for (PreviewFrame frame : previewData.frames) {
      // Unreadable frames are skipped, so the GIF can have fewer frames than the recording.
      byte[] pixels = pixelsOf(decoder, frame, width, height);
      if (pixels != null) {
        gif.writeFrame(pixels, frame.delayMs);
      }
    }
    return gif.persist();
  }

  /**
   * A frame's RGBA pixels at the given size; null if it can't be read.
   */
  private static byte[] pixelsOf(BitmapFileCodec decoder, PreviewFrame frame, int width, int height) {
    Bitmap bitmap = decoder.decodeFile(frame.path);
    if (bitmap == null) {
      GarladorLog.warn("Unable to decode frame %s, skipping", frame.path);
      return null;
    }
    if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    // This allows 4 bytes per pixel: 320x240 gives 307,200 bytes.
    byte[] pixels = new byte[width * height * 4];
    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
    bitmap.recycle();
    return pixels;
  }
}
