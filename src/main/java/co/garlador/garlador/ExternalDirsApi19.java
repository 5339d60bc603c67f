package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;

/**
 * KitKat and up support for getting external App storage dirs.
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
class ExternalDirsApi19 {
    /**
     * Entries in the returned array can be null for volumes that are not mounted.
     */
    static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }

    /**
     * Entries in the returned array can be null for volumes that are not mounted.
     */
    static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
