package co.garlador.garlador;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * The kinds of content a share carries, with their mime type and file extension.
 */
enum ShareType {
    GIF("image/gif", ".gif"),
    PNG("image/png", ".png"),
    MP4("video/mp4", ".mp4"),
    TEXT("text/plain", ".txt");

    final String mimeType;
    final String extension;

    ShareType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /**
     * Only MP4 depends on the device: it needs API 18 and an H.264 encoder.
     */
    boolean isSupported(Context context) {
        if (this != MP4) {
            return true;
        }
        // Encoding needs API 18, matching ScreencastRecorder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // All codecs are scanned on every call. Nothing is cached.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                // The same type that ScreencastRecorder encodes.
                if (type.equalsIgnoreCase("video/avc")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The file holding this type's media for a recording and its media identifier.
     */
    @NonNull
    File fileFor(Context context, String recordingId, String mediaId) {
        File dir = new File(context.getFilesDir(), "garlador-share");
        // An existing directory is fine, and the result of mkdirs is not checked.
        dir.mkdirs();
        // e.g. recording r1 and media m2 as GIF give r1_m2.gif.
        return new File(dir, recordingId + "_" + mediaId + extension);
    }
}
