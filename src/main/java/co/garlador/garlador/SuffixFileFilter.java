/*
 * FilenameFilter accepting names that end with the suffix, case-sensitively; an empty suffix
 * accepts every name.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFileFilter implements FilenameFilter {

    final SharingManager manager;
    final String suffix;

    SuffixFileFilter(SharingManager manager, String suffix) {
        this.manager = manager;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(suffix);
    }
}
