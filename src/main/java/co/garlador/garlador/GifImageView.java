package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A double-buffered animated preview: a background handler decodes frames and the main thread
 * shows them.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {

  private final Runnable loadFrameTask;
  private final Runnable showFrameTask;
  private final AtomicBoolean running;
  final AtomicLong startTime;
  private final Handler frameLoaderHandler;
  private final BitmapFactory.Options decodeOptions;
  private boolean useBufferA;
  private Bitmap bufferA;
  private Bitmap bufferB;
  final Object drawableLock;

  private boolean resumeOnFocus;
  Drawable currentDrawable;
  Drawable pendingDrawable;
  final PreviewData previewData;
  private final Handler mainHandler;

  // Lets the frame loader task set up the decode buffers.
  static void allocateBuffersFor(GifImageView view, BitmapFactory.Options decodeOptions) {
    view.allocateBuffers(decodeOptions);
  }

  public GifImageView(Context context, PreviewData data) {
    super(context);

    this.loadFrameTask = new RedrawTask(this);
    this.showFrameTask = new PreviewTask(this);
    this.running = new AtomicBoolean(false);
    this.startTime = new AtomicLong();
    // Decoding runs on its own looper, which destroy shuts down.
    this.frameLoaderHandler = HandlerThreads.createHandler("GifImageViewFrameLoader");
    this.decodeOptions = new BitmapFactory.Options();
    this.useBufferA = true;
    this.drawableLock = new Object();
    this.resumeOnFocus = false;

    this.previewData = data;
    mainHandler = new Handler(context.getMainLooper());
    // The frame loader posts to the main handler, so it starts only once that handler is set.
    this.initFrameLoader();
  }

  @Keep
  @Override
  public void start() {
    long startTime = System.nanoTime();
    try
    {
      int numFrames = this.getNumberOfFrames();
      // With no frames, running stays false and nothing is scheduled.
      if (numFrames == 0) {
        GarladorLog.warn("No frames to show");
        return;
      }

      this.startTime.set(startTime);
      this.running.set(true);
      // Posting runs the show task right away, so one of the first frames is shown
      // without waiting for the first delay to pass.
      mainHandler.post(showFrameTask);
      GarladorLog.logTiming("GifImageView.start", startTime);
    }
    catch (RuntimeException e)
    {
      GarladorLog.exception(e);
    }
  }

  @Keep
  @Override
  public void stop() {
    long startTime = System.nanoTime();
    try
    {
      if (!this.running.get()) {
        return;
      }
      this.running.set(false);
      // A show task still queued would start a second chain of frames at the next start.
      mainHandler.removeCallbacks(showFrameTask);
      GarladorLog.logTiming("GifImageView.stop", startTime);
    }
    catch (RuntimeException e)
    {
      GarladorLog.exception(e);
    }
  }

  /**
   * Playback pauses when the window loses focus and resumes only if it was running then.
   */
  @Override
  public void onWindowFocusChanged (boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus) {
      if (this.resumeOnFocus) {
        this.start();
      }
    } else {
      this.resumeOnFocus = this.running.get();
      this.stop();
    }
  }

  @Keep
  public int getNumberOfFrames() {
    return previewData.getNumberOfFrames();
  }

  @Keep
  public void destroy() {
    long startTime = System.nanoTime();
    try
    {
      this.stop();

      // Passing null removes every pending callback and message on the loader handler.
      this.frameLoaderHandler.removeCallbacksAndMessages(null);
      this.frameLoaderHandler.getLooper().quitSafely();

      GarladorLog.logTiming("GifImageView.destroy", startTime);
    }
    catch (RuntimeException e)
    {
      GarladorLog.exception(e);
    }
  }

  /**
   * Runs on the main thread: it shows the drawable, queues the next show after this frame's delay,
   * and asks the loader for one more.
   */
  final void scheduleNextFrame() {
    if (!running.get()) {
      return;
    }
    if (currentDrawable != null) {
      // Swap the new frame into the view
      setImageDrawable(currentDrawable);
    }

    // Schedule the next show task after the current frame's delay.
    mainHandler.postDelayed(showFrameTask, previewData.getCurrentFrame().delayMs);
    // The load task prepares the next frame.
    postToLoader(loadFrameTask);
  }

  /**
   * Runs on the loader thread, switching between the two buffers so it never decodes into the
   * bitmap on screen.
   */
  final void loadNextFrame() {
    long startTime = System.nanoTime();
    try
    {
      // Decode the next image into the buffer not currently shown.
      this.decodeOptions.inBitmap = this.useBufferA ? this.bufferA : this.bufferB;
      this.useBufferA = !this.useBufferA;

      PreviewFrame currentFrame = previewData.getNextFrame();
      // A null next frame means playback has ended, typically when repeat is off, so running is
      // cleared.
      if (currentFrame == null) {
        this.running.set(false);
        return;
      }
      Bitmap bitmap = ServiceLocator.getInstance().getFrameDecoder().decodeFile(currentFrame.path, this.decodeOptions);
      // A frame that fails to decode is skipped and the previous pending drawable stays.
      if (bitmap == null) {
        GarladorLog.debug("Unable to decode frame, skipping");
        GarladorLog.logTiming("GifImageView.loadFileBytesUnsuccessful", startTime);
        return;
      }

      BitmapDrawable drawable = new BitmapDrawable(this.getContext().getResources(), bitmap);
      // The main thread reads pendingDrawable, so the handoff is done under drawableLock.
      synchronized (drawableLock) {
        this.pendingDrawable = drawable;
      }
      GarladorLog.logTiming("GifImageView.loadFileBytes", startTime);
    }
    catch (RuntimeException e)
    {
      GarladorLog.exception(e);
    }
  }

  @Keep
  @Override
  public boolean isRunning() {
    return this.running.get();
  }

  @Keep
  public void setRepeat(boolean repeat) {
    previewData.setRepeat(repeat);
  }

  private void initFrameLoader() {
    this.postToLoader(new FrameDecoder(this));
  }

  /**
   * Runs on the loader thread. It loads frame one, has the main thread show it, and waits up to 2
   * s before loading frame two.
   */
  final void preloadFirstFrames() {
    // Preload the first frame
    this.loadNextFrame();

    // Show the first frame and wait
    CountDownLatch firstFrameTask = new CountDownLatch(1);
    mainHandler.post(new SetImageTask(this, firstFrameTask));
    // Check if we need to preload the next frame
    int numFrames = this.getNumberOfFrames();
    // With a single frame there is nothing more to preload, so it doesn't wait.
    if (numFrames > 1) {
      // Wait for the first frame to be shown
      try {
        // Wait max 2 seconds for the first frame to appear
        firstFrameTask.await(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        GarladorLog.warn("Interrupted while waiting for first frame to be displayed");
        // Restore the interrupted status
        Thread.currentThread().interrupt();
        return;
      }
      // Preload another frame
      this.loadNextFrame();
    }
  }

  void postToLoader(Runnable task) {
    this.frameLoaderHandler.post(task);
  }



  /**
   * Buffers match the full frame bounds, yet inSampleSize 2 decodes at half size, e.g. 800x600
   * into 400x300, so each decoded frame fits in a reused buffer.
   */
  private void allocateBuffers(@NonNull BitmapFactory.Options decodeOptions) {
    this.bufferA = Bitmap.createBitmap(decodeOptions.outWidth, decodeOptions.outHeight, Bitmap.Config.RGB_565);
    this.bufferB = Bitmap.createBitmap(decodeOptions.outWidth, decodeOptions.outHeight, Bitmap.Config.RGB_565);
    this.decodeOptions.inBitmap = bufferA;
    this.decodeOptions.inSampleSize = 2;
    this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
  }

  @NonNull
  static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame firstFrame) {
    long startTime = System.nanoTime();
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    // Reads only the width and height; no pixels are allocated.
    bitmapOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(firstFrame.path, bitmapOptions);
    GarladorLog.logTiming("GifImageView.getFrameDimensions", startTime);
    return bitmapOptions;
  }
}
