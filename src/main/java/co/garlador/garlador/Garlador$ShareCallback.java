package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Kept callback that receives a list of shares.
 */
@Keep
public interface Garlador$ShareCallback extends EventCallback
{
    void shares(@NonNull final List<Share> p0);
}
