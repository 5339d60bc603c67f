/*
 * Decodes each preview frame from disk, draws it onto the encoder's input surface with a
 * presentation time built from the frame delays, and drains encoded output into an MP4 muxer after
 * each frame. The muxer track exists only once the encoder reports its output format, so drain
 * threads the track index through its calls, and the index stays -1 until then. The first frame
 * fixes the video size and frame rate. The codec, renderer and muxer are released in the finally
 * block on every path.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Encodes the frames as an H.264 MP4: each frame is drawn with OpenGL onto the encoder's input
 * surface at its time, and the encoded video is written by a muxer.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ScreencastRecorder extends MediaEncoder {

  private static final String MIME_TYPE = "video/avc";

  ScreencastRecorder() {
    super(ShareType.MP4);
  }

  @Override
  boolean write(PreviewData previewData, File file) throws IOException {
    BitmapFileCodec decoder = ServiceLocator.getInstance().getFrameDecoder();
    // Only the first frame is decoded here, to size the video; if it cannot be read, write returns
    // false before any encoder exists.
    Bitmap first = decoder.decodeFile(previewData.frames.get(0).path);
    if (first == null) {
      return false;
    }
    // Video encoders take even sizes only
    int width = first.getWidth() & ~1;
    int height = first.getHeight() & ~1;
    first.recycle();

    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // Four bits per pixel each second: 720 x 1280 gives 3,686,400 bits per second.
    format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
    // Integer frame rate from the first frame's delay: 100 ms gives 10 fps. A delay of 0 is
    // clamped to 1 ms, giving 1000. A delay over 1000 ms divides to 0, which is raised to 1.
    format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1000 / Math.max(previewData.frames.get(0).delayMs, 1), 1));
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    // The MediaCodec API requires the input surface to be created after configure and before
    // start.
    Renderer renderer = new Renderer(codec.createInputSurface());
    codec.start();
    MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    // Stays -1 until the muxer has been started; finally relies on this to decide whether stop may
    // be called.
    int track = -1;
    try {
      long timeNanos = 0;
      for (PreviewFrame frame : previewData.frames) {
        Bitmap bitmap = decoder.decodeFile(frame.path);
        // A frame that fails to decode is skipped along with its delay, so the video gets shorter
        // by that time.
        if (bitmap == null) {
          continue;
        }
        renderer.drawBitmap(bitmap, timeNanos);
        bitmap.recycle();
        // Draining after every frame, without waiting, frees encoder output buffers so later
        // frames are not held back.
        track = drain(codec, muxer, track, false);
        // The delay is in milliseconds and the timestamp in nanoseconds: 100 ms adds 100,000,000.
        timeNanos += frame.delayMs * 1000000L;
      }
      // The last frame once more at the end, so it shows for its whole delay
      renderer.drawBitmap(null, timeNanos);
      // Surface input ends through this call rather than through a flagged input buffer; the final
      // drain then waits for the end-of-stream buffer.
      codec.signalEndOfInputStream();
      track = drain(codec, muxer, track, true);
      // Success means only that a track was added; a stream that never reported its format returns
      // false.
      return track >= 0;
    } finally {
      codec.stop();
      codec.release();
      renderer.release();
      // MediaMuxer.stop is valid only after start, and start is called together with addTrack.
      if (track >= 0) {
        muxer.stop();
      }
      muxer.release();
    }
  }

  /**
   * Moves the encoded output into the muxer, until the encoder has nothing more for now or, at the
   * end of the stream, until its last buffer. Returns the muxer track, -1 until it is known.
   */
  @SuppressWarnings("deprecation")
  private static int drain(MediaCodec codec, MediaMuxer muxer, int track, boolean endOfStream) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    while (true) {
      // Waits up to 10,000 microseconds (10 ms) for an output buffer.
      int index = codec.dequeueOutputBuffer(info, 10000);
      // Outside the final drain an empty poll returns at once; during it, polling goes on until
      // the end-of-stream flag arrives.
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) {
          return track;
        }
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The format arrives before any encoded data, so the track is added and the muxer started
        // here, exactly once per stream.
        track = muxer.addTrack(codec.getOutputFormat());
        muxer.start();
      } else if (index >= 0) {
        // Codec config data is already carried by the output format given to addTrack, so a size
        // of 0 keeps it out of the samples.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          info.size = 0;
        }
        // Samples that arrive before a track exists are dropped.
        if (info.size > 0 && track >= 0) {
          muxer.writeSampleData(track, codec.getOutputBuffers()[index], info);
        }
        // The buffer goes back to the codec whether or not it was written.
        codec.releaseOutputBuffer(index, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          return track;
        }
      }
    }
  }

  /**
   * Draws a bitmap over the whole of the encoder's input surface.
   */
  private static class Renderer extends GlRenderer {

    Renderer(Surface surface) {
      super(surface);
    }

    @Override
    int getTextureCount() {
      return 1;
    }

    @Override
    void createSurface(EGLConfig config) {
      // Binds an EGL window surface to the encoder's input surface, with an empty attribute list.
      setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), config, getSurface(), new int[]{EGL14.EGL_NONE}, 0));
    }

    @Override
    int getTextureTarget() {
      return GLES20.GL_TEXTURE_2D;
    }

    @Override
    String getVertexShader() {
      // Pass-through vertex shader: positions are used as given and texture coordinates are
      // forwarded to the fragment stage.
      return "attribute vec4 vPosition;\n"
          + "attribute vec2 aTexCoordinate;\n"
          + "varying vec2 vTexCoordinate;\n"
          + "void main() {\n"
          + "  gl_Position = vPosition;\n"
          + "  vTexCoordinate = aTexCoordinate;\n"
          + "}\n";
    }

    @Override
    String getFragmentShader() {
      return "precision mediump float;\n"
          + "uniform sampler2D uTexture;\n"
          + "varying vec2 vTexCoordinate;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(uTexture, vTexCoordinate);\n"
          + "}\n";
    }

    @Override
    int[] getEglConfigAttribs() {
      // EGL_RECORDABLE_ANDROID asks for a config whose output an encoder surface can take; the
      // rest asks for 8-bit RGB and GLES 2.
      return new int[]{
          EGL14.EGL_RED_SIZE, 8,
          EGL14.EGL_GREEN_SIZE, 8,
          EGL14.EGL_BLUE_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGLExt.EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE,
          EGL14.EGL_NONE
      };
    }
  }
}
