package co.garlador.garlador;

/**
 * Notified when the capture size changes.
 */
public interface SizeChangeListener {

    /**
     * Receives the new capture width and height.
     */
    void onSizeChanged(int width, int height);
}
