/*
 * Converts between a File and a Uri, in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.io.File;

interface FileUriConverter {
    Uri toUri(File file);

    File toFile(Uri uri);
}
