package co.garlador.garlador;

import java.io.File;

/**
 * Told when a media upload did not go through, with the media file to keep for a retry.
 */
interface UploadListener {
    /**
     * Called once for each upload that fails.
     */
    void onUploadFailed(File file, Share share);
}
