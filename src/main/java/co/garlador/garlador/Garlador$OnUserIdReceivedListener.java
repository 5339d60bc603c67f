package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Kept callback that receives a user id string.
 */
@Keep
public interface Garlador$OnUserIdReceivedListener extends EventCallback
{
    void onUserIdReceived(@NonNull final String p0);
}
