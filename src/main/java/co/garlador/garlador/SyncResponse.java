package co.garlador.garlador;

import java.util.List;
import java.util.Map;

/**
 * The backend's answer to sent events.
 */
class SyncResponse {
    /**
     * Entries of an unknown type are null, as read by the NotificationEvent deserializer.
     */
    List<NotificationEvent> notificationEvents;
    String referralCode;
    Map<String, Object> config;
}
