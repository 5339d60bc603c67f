package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Frame captures are posted on a static handler thread shared by every recording, so stopCapturing
 * on one recording removes pending captures of all of them.
 */
class Recording implements SizeChangeListener {

  /**
   * The handler on which frame captures are scheduled
   */
  private static final transient Handler handler = HandlerThreads.createHandler("CaptureScheduler");

  /**
   * Guards only the share media identifier, which is read and cleared from the capture thread
   * while setMediaId may be called elsewhere.
   */
  private final transient Object lock = new Object();

  /**
   * The underlying screen capture method
   */
  private transient ViewCapturer screenCapture;

  /**
   * The configuration this recording was created with
   */
  @NonNull
  final ImmutableRecordingConfig config;

  /**
   * Identifier of the share media files to delete after the next capture
   */
  private String identifier;

  /**
   * The overflow strategy of the configuration
   */
  private final BaseOverflowStrategy overflowStrategy;

  /**
   * The width reported by the screen capture
   */
  private int playbackFrameRate;
  /**
   * Estimates the capture rate from the times of the last max frames frames; setCurrentFrameRate
   * overwrites its estimate.
   */
  private transient final FrameRateEstimator frameRateEstimator;

  /**
   * The capture frame rate we currently used.
   */
  private int currentFrameRate;

  /**
   * The height reported by the screen capture
   */
  private int originalPlaybackFrameRate;

  /**
   * The date the recording was started
   */
  private Date dateCreated;
  private Date dateFinished;

  /**
   * Creates a new Recording
   *
   * @param config The configuration of the recording
   */
  Recording(@NonNull ImmutableRecordingConfig config, boolean startCapturing) {
    this.config = config;
    // Starts at the configured rate so getAdjustedPlaybackFrameRate gives a factor of 1 until the
    // first estimate arrives.
    this.currentFrameRate = config.getFrameRate();
    this.frameRateEstimator = new FrameRateEstimator(config.getMaxFrames());
    this.overflowStrategy = config.strategy;

    // Takes the process-wide capture method and registers this recording as its size listener, so
    // the initial size below comes from that shared capturer.
    setScreenCapture(RecordingManager.getScreenCaptureMethod());
    onSizeChanged(screenCapture.getWidth(), screenCapture.getHeight());

    if (startCapturing) {
      start();
    }
  }

  Recording(ImmutableRecordingConfig config) {
    this(config, true);
  }

  /**
   * Used by Gson when a recording is read back from disk; its fields are then set from the file.
   */
  private Recording() {
    this(new ImmutableRecordingConfig(), false);
  }

  /**
   * Marks the recording as started and initializes the overflow strategy
   */
  private void start() {

    // A restart clears any finish date, so isFinished is false again until finish or
    // setDateFinished runs.
    this.dateCreated = new Date();
    this.dateFinished = null;

    overflowStrategy.initialize(this);
  }

  /**
   * Captures a frame from the requested view if the overflow strategy
   * accepts one, and hands it to the overflow strategy.
   *
   * @param view the view to capture from.
   * @param forceFrame passed on to the overflow strategy when checking whether to accept the frame
   */
  public void captureFrame(@Nullable View view, boolean forceFrame) {
    // The overflow strategy decides first, so frames it rejects are never captured at all.
    if (!overflowStrategy.acceptsFrame(forceFrame)) {
      return;
    }

    FrameSink sink = screenCapture.capture(view, config.getCropRect());

    if (sink != null) {
      overflowStrategy.addFrame(sink);

      // Timelapse recordings keep their configured rate; for other strategies a non-positive
      // estimate is ignored so the last good rate stays.
      if (!(overflowStrategy instanceof TimelapseOverflowStrategy)) {
        int frameRate = frameRateEstimator.getEstimate();
        if (frameRate > 0) {
          this.currentFrameRate = frameRate;
        }
      }
    }
  }

  /**
   * Waits for outstanding captures and returns the frame files of this recording
   *
   * @param awaitMillis the maximum number of milliseconds to wait for
   *                    outstanding view capture to finish
   * @return the frame files of the overflow strategy
   */
  public List<File> finishAndGetFiles(long awaitMillis) {
    waitForCaptures(awaitMillis);
    return overflowStrategy.getFrameFiles();
  }

  boolean hasOverlay() {
    return config.getOrCreateFrameOverlay() != null;
  }

  /**
   * Posts a marker task behind any queued captures on the recording manager's handler; when it
   * runs, every earlier capture has finished. On timeout or interrupt this returns early without
   * error, so callers may see files that are still being written.
   */
  void waitForCaptures(long millis) {
    final CountDownLatch latch = new CountDownLatch(1);
    ServiceLocator.getInstance().getRecordingManager().postToHandler(new CountDownTask(latch));
    try {
      if (!latch.await(millis, TimeUnit.MILLISECONDS)) {
        GarladorLog.debug("Timed out while waiting for outstanding captures to finish");
      }
    } catch (InterruptedException e) {
      // Interrupted, nothing to do here.
    }
  }

  /**
   * The identifier used for this recording
   *
   * @return the identifier
   */
  public String getRecordingId() {
    return config.getRecordingId();
  }

  /**
   * The maximum number of frames the recording
   * was configured with
   *
   * @return the maximum number of frames
   */
  public int getMaxFrames() {
    return config.getMaxFrames();
  }

  /**
   * The width last reported by the screen capture
   *
   * @return the width
   */
  public int getCaptureWidth() {
    return this.playbackFrameRate;
  }

  /**
   * The height last reported by the screen capture
   *
   * @return the height
   */
  public int getCaptureHeight() {
    return this.originalPlaybackFrameRate;
  }

  /**
   * The screencast playback frame rate
   *
   * @return the frame rate
   */
  public int getPlaybackFrameRateValue() {
    return config.getPlaybackFrameRate();
  }

  /**
   * The delay of the last frame, falling back to
   * one frame at the adjusted playback frame rate.
   *
   * @return the frame delay
   */
  public int getFrameDelay() {
    int lastFrameDelay = config.getLastFrameDelay();
    if (lastFrameDelay == 0) {
      // With no configured last frame delay, it shows for one frame period, e.g. an adjusted rate
      // of 12 gives 1000 / 12 = 83 ms.
      return 1000 / getAdjustedPlaybackFrameRate();
    }
    return lastFrameDelay;
  }

  /**
   * The relative location of the recording's high score.
   *
   * @return the peak location
   */
  public double getPeakLocation() {
    return config.getPeakLocation();
  }

  /**
   * The strategy used to overflow
   *
   * @return the strategy
   */
  public BaseOverflowStrategy getOverflowStrategy() {
    return overflowStrategy;
  }

  /**
   * The frame rate this recording was originally
   * intended to be captured at
   *
   * @return the target frame rate
   */
  public int getOriginalFrameRate() {
    return config.getFrameRate();
  }

  /**
   * The maximum frames of the
   * current OverflowStrategy
   *
   * @return the maximum frames for the overflow strategy
   */
  public int getOverflowMaxFrames() {
    return overflowStrategy.getMaxFrames();
  }

  /**
   * Returns the crop rect
   *
   * @return the optional cropping rectangle
   */
  @Nullable
  public Rect getCropRect() {
    return config.getCropRect();
  }

  public void setScreenCapture(ViewCapturer screenCapture) {
    this.screenCapture = screenCapture;
    this.screenCapture.setListener(this);
  }

  void setDateCreated(Date value) {
    this.dateCreated = value;
  }

  void setDateFinished(Date value) {
    this.dateFinished = value;
  }

  public boolean isFinished() {
    return this.dateFinished != null;
  }

  private void markFinished() {
    this.dateFinished = new Date();
  }

  /**
   * Captures a frame every {@code 1000 / frameRate} milliseconds
   *
   * @param view The view to capture from
   */
  public void startCapturing(View view) {
    FrameCaptureTask task = new FrameCaptureTask(this, view);
    // Kick it off!
    scheduleNext(task, 0);
  }

  /**
   * Delay is in milliseconds on the shared capture handler.
   */
  void scheduleNext(Runnable task, long delay) {
    handler.postDelayed(task, delay);
  }

  public void finish() {
    stopCapturing();
    markFinished();
  }

  /**
   * Passing null removes every pending callback and message on the shared handler, including other
   * recordings' scheduled captures.
   */
  public void stopCapturing() {
    // Clear all pending captures
    handler.removeCallbacksAndMessages(null);

    screenCapture.release();
  }

  /**
   * Returns whether this recording is supported on this device. Recordings are
   * only supported on API level 18+ with a non-empty capture size and frame limit.
   */
  public boolean isSupported() {
    // Capture size and overflow capacity must all be positive as well as API 18+; a zero width or
    // height reported by the capturer makes the recording unsupported.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
      getCaptureHeight() > 0 && getCaptureWidth() > 0 && getOverflowMaxFrames() > 0;
  }

  boolean isSingleFrame() {
    return getMaxFrames() == 1;
  }

  boolean hasMultipleFrames() {
    return !isSingleFrame();
  }

  /**
   * Whether there are frames to encode and share.
   */
  boolean hasMedia() {
    return isSupported() && !overflowStrategy.getFrameFiles().isEmpty();
  }

  /**
   * A single-frame recording is one still image, encoded by the PNG encoder alone.
   */
  boolean isSingleEncoder() {
    return isSingleFrame();
  }

  boolean wantsMp4() {
    return hasMultipleFrames();
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Recording other = (Recording) o;

    return getRecordingId().equals(other.getRecordingId());
  }

  /**
   * A null config stands for the default recording, whose id is the empty string.
   */
  public boolean matchesConfig(@Nullable RecordingConfig config) {
    if (config == null) {
      return getRecordingId().equals("");
    }
    return getRecordingId().equals(config.getRecordingId());
  }

  /**
   * @return the recording score of the overflow strategy
   */
  public int getRecordingScore() {
    return overflowStrategy.getRecordingScore();
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    return getRecordingId().hashCode();
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return "Recording{" +
      "screenCapture=" + screenCapture.getClass().getName() +
      ", overflowStrategy=" + overflowStrategy.getName() +
      ", identifier='" + getRecordingId() + '\'' +
      ", originalFrameRate=" + getOriginalFrameRate() +
      ", lastFrameDelay=" + getFrameDelay() +
      ", originalPlaybackFrameRate=" + getPlaybackFrameRateValue() +
      ", maxFrames=" + getMaxFrames() +
      ", peakLocation=" + getPeakLocation() +
      ", lastFrameOverlay=" + getLastFrameOverlay() +
      ", dateFinished=" + dateFinished +
      ", dateCreated=" + dateCreated +
      '}';
  }

  /**
   * @see SizeChangeListener
   */
  @Override
  public void onSizeChanged(int width, int height) {
    this.playbackFrameRate = width;
    this.originalPlaybackFrameRate = height;
  }

  public int getCurrentFrameRate() {
    return this.currentFrameRate;
  }

  void setCurrentFrameRate(int rate) {
    this.currentFrameRate = rate;
    this.frameRateEstimator.frameRate = rate;
  }

  /**
   * Scales playback by how far the real capture rate fell short of the target, so the result plays
   * at roughly real time. Example: target 10 fps, actual 5, playback 12 gives floor(12 * 0.5) = 6;
   * the result is never below 1.
   */
  public int getAdjustedPlaybackFrameRate() {
    if (getCurrentFrameRate() == 0) {
      return getPlaybackFrameRateValue();
    }
    int targetFrameRate = getOriginalFrameRate();
    double adjustmentFactor = (double) getCurrentFrameRate() / targetFrameRate;
    int playbackFrameRate = Math.max((int) Math.floor(getPlaybackFrameRateValue() * adjustmentFactor), 1);

    GarladorLog.logInt("targetFrameRate", targetFrameRate);
    GarladorLog.logDouble("adjustmentFactor", adjustmentFactor);
    GarladorLog.logInt("playbackFrameRate", playbackFrameRate);
    return playbackFrameRate;
  }

  @Nullable
  public FrameOverlay getLastFrameOverlay() {
    return config.getOrCreateFrameOverlay();
  }

  @Nullable Date getDateCreated() {
    return this.dateCreated;
  }

  @Nullable Date getDateFinished() {
    return this.dateFinished;
  }

  public String getMediaId() {
    // Used for deleting share media on disk
    synchronized (lock) {
      return identifier;
    }
  }

  /**
   * A null identifier is replaced by a random UUID, so after this call the stored value is never
   * null; only clearIdentifier sets it to null.
   */
  public void setMediaId(@Nullable String identifier) {
    if (identifier == null) {
      identifier = UUID.randomUUID().toString();
    }
    synchronized (lock) {
      this.identifier = identifier;
    }
  }

  void clearIdentifier() {
    synchronized (lock) {
      this.identifier = null;
    }
  }
}
