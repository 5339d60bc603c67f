package co.garlador.garlador;

/**
 * The preview-created event signals that a preview of a recording was created.
 * <p>
 * The event includes the following field:
 * * sessionId: the identifier of the session.
 */
class PreviewEvent extends EventPayload {

    private PreviewEvent(String sessionId) {
        super("preview-created", sessionId);
    }

    /**
     * The only way to make the event; the constructor is private.
     */
    public static PreviewEvent create(String sessionId) {
        return new PreviewEvent(sessionId);
    }
}
