package co.garlador.garlador;

/**
 * Thrown when a view can't be prepared for capture.
 */
class ViewCaptureException extends Exception {

  ViewCaptureException(String message) {
    super(message);
  }
}
