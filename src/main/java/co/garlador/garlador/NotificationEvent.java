package co.garlador.garlador;

/**
 * A notification the backend sends with a sync response.
 */
abstract class NotificationEvent {
}
