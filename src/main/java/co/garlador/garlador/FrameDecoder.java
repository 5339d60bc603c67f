/*
 * Finds the first preview frame whose bounds decode to at least 1×1, sizes the view's buffers from
 * it and starts preloading; if no frame qualifies, nothing is allocated or loaded.
 */
package co.garlador.garlador;

import android.graphics.BitmapFactory;

/**
 * Finds the first frame that decodes to a valid size, sizes the view's buffers from it
 * and starts preloading frames.
 */
class FrameDecoder implements Runnable {

    final GifImageView view;

    FrameDecoder(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        BitmapFactory.Options options = null;

        // Null frames within range are skipped, and an index past getNumberOfFrames() ends the
        // scan.
        for (int i = 0; ; i++) {
            PreviewFrame frame = i < view.previewData.getNumberOfFrames() ? view.previewData.frames.get(i) : null;
            if (frame == null && i >= view.previewData.getNumberOfFrames()) {
                break;
            }
            if (frame == null) {
                continue;
            }

            options = GifImageView.readFrameDimensions(frame);
            if (options.outHeight >= 1 && options.outWidth >= 1) {
                break;
            }
            GarladorLog.warn("Unable to decode frame from %s, ignoring", frame.path);
        }

        // Rechecked because options may be null, or hold the last failed frame's sizes, when the
        // loop ends without a match.
        if (options != null && options.outHeight >= 1 && options.outWidth >= 1) {
            GifImageView.allocateBuffersFor(view, options);
            view.preloadFirstFrames();
        }
    }
}
