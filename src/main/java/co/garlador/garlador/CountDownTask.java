package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down once each time it runs, so a waiter knows the work queued before it is done.
 */
class CountDownTask implements Runnable {

  final CountDownLatch latch;

  CountDownTask(CountDownLatch latch) {
    this.latch = latch;
  }

  @Override
  public void run() {
    // Posted behind other work on a handler, this releases a waiter once that work has run.
    latch.countDown();
  }
}
