/*
 * Holds the capture size and a size listener for subclasses that prepare a view. capture calls the
 * abstract prepare until one call succeeds, marks the capturer prepared only then, and returns
 * null from this base method in every case.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Base class for capturing a view; prepares the view once on the first capture.
 */
abstract class ViewCapturer {

    private int captureWidth;
    private int captureHeight;
    private SizeChangeListener listener;
    private boolean prepared = false;

    @CallSuper
    @Nullable
    public FrameSink capture(@Nullable View source, @Nullable Rect boundsIn) {
        if (prepared) {
            return null;
        }
        try {
            prepare(source);
            // Set only after prepare returns; a ViewCaptureException leaves it false, so the next
            // capture tries again.
            prepared = true;
        } catch (ViewCaptureException e) {
            GarladorLog.warn("Failed to prepare view for capture: %s", e.getMessage());
        }
        return null;
    }

    void setSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
        if (listener != null) {
            // The listener is called on the caller's thread, after the new size is stored.
            listener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return captureWidth;
    }

    public int getHeight() {
        return captureHeight;
    }

    void setListener(SizeChangeListener listener) {
        this.listener = listener;
    }

    FrameSink getScreenSize() {
        int[] size = JNI.getSize();
        // Builds a FrameSink from the first two values JNI.getSize returns.
        return new FrameSink(size[0], size[1]);
    }

    boolean isPrepared() {
        return prepared;
    }

    // Implemented by subclasses
    protected abstract void prepare(View source) throws ViewCaptureException;

    void reset() {

    }

    void release() {

    }
}
