package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Deprecated; the deprecated start overloads wrap it in an EventListenerAdapter.
 */
@Keep
@Deprecated
public interface Garlador$OnEventsReceivedListener extends EventCallback
{
    void onEventsReceived(@NonNull final List<Event> p0);
}
