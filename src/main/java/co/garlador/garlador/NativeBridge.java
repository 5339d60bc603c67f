package co.garlador.garlador;

/**
 * Calls the native methods of libgarlador.
 */
class NativeBridge {

  void initGif(int width, int height, String path, int colorTable) {
    // The colour table choice is passed as an int.
    JNI.native_initializeGif(width, height, path, colorTable);
  }

  /**
   * Adds a frame's colours to the analysis a colour table is built from.
   */
  void analyzeGifFrame(byte[] frame) {
    JNI.native_analyzeGifFrame(frame);
  }

  /**
   * Writes a frame to the GIF, shown for delayMs.
   */
  void writeGifFrame(byte[] frame, int delayMs) {
    JNI.native_addGifFrame(frame, delayMs);
  }

  boolean persistGif() {
    // The native result is returned unchanged.
    return JNI.native_persistGif();
  }

  boolean saveFrame(byte[] frame, String path, int width) {
    return JNI.native_saveFrame(frame, path, width);
  }

  boolean saveFrameFlip(byte[] frame, String path, int width, boolean flip) {
    return JNI.native_saveFrameFlip(frame, path, width, flip);
  }

  void signalCapture() {
    JNI.native_signalCaptureSemaphore();
  }

  void setRenderThreadInitMethod(Object target, String method) {
    JNI.native_setRenderThreadInitMethod(target, method);
  }

  void startBackgroundCapture() {
    JNI.native_initBackgroundCaptureThread();
  }

  void resetCaptureBuffers() {
    JNI.native_resetCaptureBuffers();
  }

  void initScreenCapture(double scale) {
    JNI.native_initializeScreenCapture(scale);
  }

  void setUnscaledDimensions(int width, int height) {
    JNI.native_setUnscaledDimensions(width, height);
  }

  byte[] readFrame(byte[] buffer) {
    // A null return means no frame was read. OpenGLScreenCapture then returns no frame.
    return JNI.native_readFrame(buffer);
  }

  int[] getSize() {
    return JNI.native_getSize();
  }

  void initCapture(double scale, String glesVersion) {
    JNI.native_initCapture(scale, glesVersion);
  }

  void initRenderThread() {
    JNI.native_initRenderThread();
  }

  void completeRender() {
    JNI.native_notifyRenderComplete();
  }

  /**
   * The library has no call of its own for this; dropping the capture buffers frees them.
   */
  void releaseCapture() {
    JNI.native_resetCaptureBuffers();
  }

  void setDebug(boolean debug) {
    // The debug logger is installed on every call, before the flag is set.
    JNI.native_setDebugLogger();
    JNI.native_setDebug(debug);
  }
}
