package co.garlador.garlador;

/**
 * A task that asks the view to load its next frame.
 */
class RedrawTask implements Runnable {

    final GifImageView view;

    RedrawTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Keeps a strong reference to the view until this task runs.
        view.loadNextFrame();
    }
}
