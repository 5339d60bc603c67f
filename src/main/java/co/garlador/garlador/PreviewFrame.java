package co.garlador.garlador;

/**
 * A frame file and how long it shows.
 */
class PreviewFrame {

  final String path;
  /**
   * Milliseconds this frame shows before the next.
   */
  final int delayMs;

  PreviewFrame(String path, int delayMs) {
    this.path = path;
    this.delayMs = delayMs;
  }
}
