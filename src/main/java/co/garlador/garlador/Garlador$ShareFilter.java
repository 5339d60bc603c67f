package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Predicate over a share; shares are kept when accept returns true.
 */
@Keep
public interface Garlador$ShareFilter
{
    boolean accept(@NonNull final Share p0);
}
