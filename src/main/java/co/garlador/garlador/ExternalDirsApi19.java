package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.RequiresApi;

import java.io.File;

/**
 * KitKat and up support for getting external App storage dirs.
 */
@RequiresApi(19)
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
