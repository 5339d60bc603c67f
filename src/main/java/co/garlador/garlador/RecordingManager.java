package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the current recording
 */
class RecordingManager {

  protected static ViewCapturer screenCaptureMethod;

  /**
   * Whether a finished recording is saved when another recording starts; recording proceeds
   * either way.
   */
  private final AtomicBoolean keepCompletedRecordings = new AtomicBoolean(false);

  /**
   * Indicates whether screen capture is currently running
   */
  final AtomicBoolean capturing = new AtomicBoolean(false);

  private Handler handler = HandlerThreads.createHandler("Recording");

  /**
   * A fixed pool of at most three reusable capture tasks caps the number of frame captures queued
   * at once; frames beyond that are dropped.
   */
  final ArrayBlockingQueue<CaptureFrameTask> captureTasks = new ArrayBlockingQueue<>(3);

  /**
   * The store of persisted recordings
   */
  final RecordingStore recordingStore;

  @Nullable
  volatile Recording currentRecording;

  /**
   * The default config
   */
  @NonNull
  private volatile RecordingConfig defaultConfig;

  private EventQueue eventQueue;
  private IdProvider idProvider;
  private final Context context;

  /**
   * Creates a new RecordingManager
   *
   * @param applicationContext the application context
   */
  public RecordingManager(Context applicationContext) {

    ServiceLocator serviceLocator = ServiceLocator.getInstance();

    this.defaultConfig = new RecordingConfig();
    this.context = applicationContext.getApplicationContext();
    this.recordingStore = serviceLocator.getRecordingStore();
    this.eventQueue = serviceLocator.getEventQueue();
    this.idProvider = serviceLocator.getIdProvider();

    fillCaptureTasks();
  }

  /**
   * Tops the pool back up to its capacity of three. Tasks still in flight return through offer,
   * which fails quietly once the pool is full.
   */
  private void fillCaptureTasks() {
    boolean addedToQueue;
    do {
      addedToQueue = captureTasks.offer(new CaptureFrameTask(this));
    } while (addedToQueue);
  }

  // Default configuration
  void setDefaultConfig(@Nullable RecordingConfig config) {
    if (config == null) {
      this.defaultConfig = new RecordingConfig();
    } else {
      this.defaultConfig = config;
    }
  }

  @NonNull
  RecordingConfig getDefaultConfig() {
    return defaultConfig;
  }


  void registerScoreChange(int score) {
    Recording recording = this.currentRecording;
    if (!capturing.get() || recording == null) {
      // Don't allow score reporting if not recording or paused
      return;
    }
    recording.getOverflowStrategy().registerScoreChange(score);
  }

  /**
   * Returns the {@link Recording} for the given {@code RecordingConfig}
   * if it is already loaded into memory, restores it if possible and
   * creates a new {@code Recording} if no previous {@code Recording} exists.
   * <p/>
   * In all cases, null is never returned.
   *
   * @param config is the config to find recordings from.
   * @return the recording
   */
  @NonNull
  Recording getOrCreateRecording(@Nullable RecordingConfig config) {
    // A null config maps to the default recording, whose id is the empty string.
    if (config == null) config = new RecordingConfig();
    Recording recording = getRecording(config.getRecordingId());
    if (recording != null) return recording;
    recording = config.createRecording(context);
    GarladorLog.debug("Created new recording " + recording);
    return recording;
  }

  /**
   * Returns the {@link Recording} for given recordingId, and first
   * returns the in-memory Recording if it exists if it is not, it attempts
   * to restore it. If no Recording exists, then null is returned
   *
   * @param recordingId is the recording id to find.
   * @return the recording
   */
  @Nullable
  Recording getRecording(@Nullable String recordingId) {
    if (recordingId == null) recordingId = "";

    Recording recording = currentRecording;
    if (recording != null && recording.getRecordingId().equals(recordingId)) {
      GarladorLog.debug("Getting in-memory recording");
      return recording;
    }

    recording = recordingStore.loadRecordingByKey(recordingId);
    if (recording != null) {
      GarladorLog.debug("Getting restored recording " + recording);
      return recording;
    }

    return null;
  }

  public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
    this.keepCompletedRecordings.set(keepCompletedRecordings);
  }

  public boolean keepsCompletedRecordings() {
    return keepCompletedRecordings.get();
  }

  /**
   * Gets the maximum number of frames of a recording's overflow strategy.
   *
   * @param recordingId the recording's id
   * @return the recording's maxFrames value or 0 if the recording has not yet been created
   */
  public int getMaxFrames(@Nullable String recordingId) {
    Recording recording = getRecording(recordingId);
    if (recording == null) return 0;
    return recording.getOverflowMaxFrames();
  }

  /**
   * Gets the number of frames a recording keeps now.
   *
   * @param recordingId the recording's id
   * @return the number of frames, or 0 if the recording has not yet been created
   */
  int getNumberOfFrames(@Nullable String recordingId) {
    Recording recording = getRecording(recordingId);
    if (recording == null) return 0;
    return recording.getOverflowStrategy().getFrameFiles().size();
  }

  /**
   * Retrieves the frame rate that a recording is currently recording with
   * (or 0 if the recording has not been started).
   * Note that this frame rate will change when using the Uniform overflow strategy
   *
   * @param recordingId the recordingId of the recording you want to fetch the data from
   * @return the frame rate the recording is being recorded at
   */
  public int getCurrentFrameRate(@Nullable String recordingId) {
    if (recordingId == null) {
      recordingId = "";
    }
    // This may create a new recording just to read its rate; that recording is not made current.
    return getOrCreateRecording(new RecordingConfig().id(recordingId)).getCurrentFrameRate();
  }

  /**
   * Start recording the view you pass as parameter if no recording with this
   * config is already being captured.
   *
   * @param view   the view to start recording
   * @param config is the config to start the recording with
   */
  void startRecording(View view, @NonNull RecordingConfig config) {

    // Don't try to capture if we're already capturing
    Recording recording = currentRecording;
    // Only a recording that is both current, matching and actively capturing short-circuits; a
    // paused matching recording is restarted.
    if (recording != null && recording.matchesConfig(config) && capturing.get()) {
      return;
    }

    // Keeping completed recordings is off
    if (!keepCompletedRecordings.get()) {
      HandlerThreads.notifyRecordingDisabled(context);
    }

    // Switch to the recording and start the capture
    recording = switchToRecording(config);
    // Capturing is set after the capture loop is scheduled; a loop tick that runs in between sees
    // false and skips one frame.
    recording.startCapturing(view);
    capturing.set(true);
    recording.clearIdentifier();
  }

  /**
   * Takes the screenshot on the recording handler, after the captures already queued.
   */
  void captureScreenshot(ShareScreenshotTask task) {
    postToHandler(task);
  }

  void queueCapture(final View view, @Nullable final RecordingConfig config) {
    // A null config falls back to the default configuration captured at call time, not when the
    // task runs.
    final RecordingConfig configToUse = config == null ? defaultConfig : config;
    postToHandler(new ConfigCaptureTask(this, view, configToUse));
  }

  void captureWithConfig(@Nullable View view, @Nullable RecordingConfig config, boolean forceFrame) {
    Recording recording = switchToRecording(config);
    captureAndDeleteFiles(view, recording, forceFrame);
  }

  void captureAndDeleteFiles(@Nullable View view, @NonNull Recording recording, boolean forceFrame) {
    recording.captureFrame(view, forceFrame);
    // The identifier is read and cleared right after the capture, so share files already built for
    // it are deleted at most once.
    String mediaId = recording.getMediaId();
    recording.clearIdentifier();

    if (mediaId == null) {
      // Nothing to delete
      return;
    }

    for (ShareType type : ShareType.values()) {
      // Each share type's file is addressed by both the recording id and the share media
      // identifier.
      File mediaFile = type.fileFor(context, recording.getRecordingId(), mediaId);
      if (!HandlerThreads.deleteFile(mediaFile)) {
        GarladorLog.warn("Unable to delete %s file for recording. Share media may be stale. File path: %s",
                type.extension, mediaFile.getAbsolutePath());
      }
    }
  }

  /**
   * Queues a capture of the view's contents for the recording of the given config.
   * <p/>
   * This method will pull a {@code CaptureFrameTask} from the {@code captureTasks}
   * queue and reuse it.
   */
  void captureFrameWithConfig(@Nullable View view, @Nullable RecordingConfig config, boolean forceFrame) {
    // find a task to execute
    CaptureFrameTask task = captureTasks.poll();
    if (task == null) {
      // If we can't find a task to execute, skip this frame
      GarladorLog.warn("No available runnables, skipping frame");
      return;
    }

    // Resets the shared capturer before handing the task off, so this happens on the caller's
    // thread rather than on the recording handler.
    screenCaptureMethod.reset();
    task.setParameters(view, config, null, forceFrame);
    postToHandler(task);
  }

  void captureFrame(@Nullable View view, @Nullable Recording recording, boolean forceFrame) {
    if (!capturing.get()) {
      GarladorLog.debug("Ignoring scheduled capture frame for recording that has been paused");
      return;
    }

    // find a task to execute
    CaptureFrameTask task = captureTasks.poll();
    if (task == null) {
      // If we can't find a task to execute, skip this frame
      GarladorLog.warn("No available runnables, skipping frame");
      return;
    }

    screenCaptureMethod.reset();
    task.setParameters(view, null, recording, forceFrame);
    postToHandler(task);
  }

  /**
   * Switches from the current recording to a new or persisted recording
   *
   * @param config is the configuration to use to find the next recording.
   * @return the new recording to use
   */
  private Recording switchToRecording(@Nullable RecordingConfig config) {

    Recording current = currentRecording;

    if (current != null) {
      // Compare the current recording with the target recording
      if (current.matchesConfig(config)) {
        // The recordings are the same, so we can skip result persistence
        // In case the recording is finished, delete and recreate it
        if (!current.isFinished()) {
          return current;
        }
        GarladorLog.debug("Pausing and deleting current finished recording");
        current.stopCapturing();
        recordingStore.deleteRecording(current);
      } else {
        // Different recording configuration: switch to that recording if there is one
        GarladorLog.debug("Pausing current recording");
        current.stopCapturing();
        // A finished recording is not persisted while recording is disabled
        boolean dropFinished = current.isFinished() && !keepCompletedRecordings.get();
        if (!dropFinished) {
          GarladorLog.debug("Persisting the paused recording to disk");
          recordingStore.saveRecording(current);
        }
      }
    }

    // Resume recording if there is a new recording to switch to
    String id = config != null ? config.getRecordingId() : "";
    Recording newRecording = recordingStore.loadRecordingByKey(id);
    if (newRecording != null) {
      // A stored recording that was already finished is never resumed; it is deleted and a new one
      // is created from the merged default config.
      if (!newRecording.isFinished()) {
        GarladorLog.info("Restored recording %s", newRecording);
        currentRecording = newRecording;
        return newRecording;
      }
      GarladorLog.info("Deleting finished recording %s", newRecording);
      recordingStore.deleteRecording(newRecording);
    }

    // A new recording is the only possibility at this point
    newRecording = defaultConfig.merge(config).createRecording(context);
    GarladorLog.info("Loaded new recording %s", newRecording);
    currentRecording = newRecording;
    return newRecording;
  }

  /**
   * Finishes the current recording and saves it.
   */
  void finishRecording() {
    // Finish the current recording
    Recording currentRecording = this.currentRecording;

    if (currentRecording == null) {
      return;
    }

    currentRecording.finish();
    recordingStore.saveRecording(currentRecording);
  }

  void queueFinishRecording() {
    // Capturing is cleared at once so queued capture tasks bail out before the finish task runs on
    // the handler.
    capturing.set(false);
    postToHandler(new FinishRecordingTask(this));
  }

  /**
   * Stops capturing the current recording and saves it.
   */
  public void stopRecording(@Nullable Runnable callback) {
    try {
      Recording currentRecording = this.currentRecording;
      if (currentRecording == null) {
        return;
      }
      // Stop the capture thread
      currentRecording.stopCapturing();
      // Save the recording for later use
      recordingStore.saveRecording(currentRecording);
      // Refill the capture tasks
      fillCaptureTasks();
    } finally {
      // The callback runs even if there is no current recording or saving throws.
      if (callback != null) callback.run();
    }
  }

  /**
   * Stops capturing and stops the current recording without a callback.
   */
  void queueStopRecording() {
    queueStopRecording(null);
  }

  /**
   * Stops capturing and posts a task that stops and saves the current recording.
   *
   * @param callback will be called once the current recording has been stopped
   */
  void queueStopRecording(@Nullable Runnable callback) {
    capturing.set(false);
    postToHandler(new StopRecordingTask(this, callback));
  }

  /**
   * Posts a task that removes the given recording, finishing it first if it is
   * the current recording.
   *
   * @param recordingId the id of the recording to delete
   */
  public void deleteRecording(@Nullable String recordingId) {
    if(recordingId == null) {
      recordingId = "";
    }
    postToHandler(new DeleteRecordingTask(this, recordingId));
  }

  /**
   * Waits for all currently running encoders to finish their last frames, and to be
   * completely done using the files they use for recording.
   */
  final void waitForEncoders() {
    // Wait for media recorder to finish
    List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);

    // The screencast recorder may be absent
    ScreencastRecorder screencastRecorder = MediaEncoder.getScreencastRecorder();
    if (screencastRecorder != null) {
      encoders.add(screencastRecorder);
    }

    // The single callback counts the latch down once per encoder, so every encoder must call it
    // exactly once. An empty list gives a zero count, so await returns at once.
    CountDownLatch latch = new CountDownLatch(encoders.size());
    CountDownTask cb = new CountDownTask(latch);
    for (MediaEncoder recorder : encoders) {
      recorder.finish(cb);
    }

    try {
      // Waits at most 20 seconds; on timeout, deletion goes ahead while encoders may still hold
      // files.
      if (!latch.await(20L, TimeUnit.SECONDS)) {
        GarladorLog.warn("Timed out while waiting for encoders to finish");
      }
    } catch (InterruptedException e) {
      GarladorLog.exception(e);
    }
  }

  /**
   * Gets preview data for a recording.
   *
   * @param recordingId the ID of the recording to fetch the preview for
   * @return a PreviewData instance for the saved recording, or null if no frames have been
   * recorded yet.
   */
  @Nullable
  PreviewData getPreviewData(@Nullable String recordingId) {
    if (recordingId == null) recordingId = "";
    Recording recording = getOrCreateRecording(new RecordingConfig().id(recordingId));
    return createPreviewData(recording);
  }

  @Nullable
  PreviewData createPreviewData(@NonNull Recording recording) {
    PreviewData previewData = PreviewData.create(context, recording);
    // A recording with no frames yields null, and then no preview event is queued.
    if (previewData.getNumberOfFrames() == 0) {
      return null;
    }
    eventQueue.add(PreviewEvent.create(idProvider.getId()));
    return previewData;
  }

  /**
   * Whether a screen capture method has been set up.
   */
  boolean isInitialized() {
    return screenCaptureMethod != null;
  }

  static ViewCapturer getScreenCaptureMethod() {
    if (screenCaptureMethod == null) {
      screenCaptureMethod = new ViewScreenCapture(0.0);
    }
    return screenCaptureMethod;
  }

  static void setScreenCaptureMethod(@NonNull Garlador.CaptureMethod method, double captureScale) {
    ViewCapturer newMethod = null;
    // Below API 18 the requested method is ignored and view capture is always used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // For android version below 18 we always capture from the view
      newMethod = new ViewScreenCapture(captureScale);
    } else {
      // If api version is high enough we give the user the choice
      switch (method) {
        case VIEW:
          newMethod = new ViewScreenCapture(captureScale);
          break;
        case OPENGLES3:
          newMethod = new OpenGLScreenCapture(3, captureScale);
          break;
        case OPENGLES2:
          newMethod = new OpenGLScreenCapture(2, captureScale);
          break;
      }
    }

    // An unhandled enum value leaves the previous capture method in place.
    if (newMethod != null) {
      screenCaptureMethod = newMethod;
    }
  }

  void postToHandler(Runnable task) {
    handler.post(task);
  }
}
