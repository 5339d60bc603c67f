/*
 * Two sharing strategies; toString uses Locale.ENGLISH, so "MEDIA" becomes "media" whatever the
 * default locale is.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

import java.util.Locale;

@Keep
public enum SharingStrategy {
    MEDIA,
    LINK;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
