package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Estimates the real capture rate from the times of the last maxFrames frames.
 */
class FrameRateEstimator {

  private final RingBuffer<Long> frameTimes;

  /**
   * The last estimate, or the rate set from outside; 0 until known.
   */
  int frameRate;

  FrameRateEstimator(int maxFrames) {
    // At least 2, so that there are always two times to measure a span between.
    this.frameTimes = new RingBuffer<>(Math.max(maxFrames, 2));
  }

  /**
   * Counts a frame captured now and returns the frames per second over the frames counted.
   */
  int getEstimate() {
    long now = SystemClock.elapsedRealtime();
    frameTimes.add(now);
    if (frameTimes.size > 1) {
      // The span from the first stored time to now. For example, 10 times over 300 ms gives 9 *
      // 1000 / 300 = 30 fps.
      long span = now - frameTimes.iterator().next();
      // Frames within the same millisecond give a span of 0. The previous estimate is then kept
      // instead of dividing by zero.
      if (span > 0) {
        frameRate = (int) Math.round((frameTimes.size - 1) * 1000.0 / span);
      }
    }
    return frameRate;
  }
}
