package co.garlador.garlador;

/**
 * The session-ended event signals that the current session has ended.
 * <p>
 * The event includes the following field:
 * * sessionId: a random identifier of the session
 */
class SessionEndedEvent extends EventPayload {

    /**
     * Sent with the type "session-ended" and the current session id.
     */
    private SessionEndedEvent(String sessionId) {
        super("session-ended", sessionId);
    }

    public static SessionEndedEvent create(String sessionId) {
        return new SessionEndedEvent(sessionId);
    }
}
