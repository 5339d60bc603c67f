package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;

/**
 * API 8 and up support for getting external App storage dirs.
 */
@RequiresApi(Build.VERSION_CODES.FROYO)
class LegacyExternalDirs {
    /**
     * May return null when external storage is not available.
     */
    static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * A null type asks for the root of the app's external files dir.
     */
    static File getExternalFilesDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }
}
