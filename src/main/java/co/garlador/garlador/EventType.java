package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Kind of an Event given to the deprecated Garlador.OnEventsReceivedListener.
 */
@Keep
public enum EventType {
    /**
     * Used only by the deprecated Garlador.OnEventsReceivedListener.
     */
    LINK_CLICKED,
    RECEIVED_SHARE_OPENED,
    SENT_SHARE_OPENED
}
