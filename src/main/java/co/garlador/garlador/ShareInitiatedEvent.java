package co.garlador.garlador;

/**
 * The share-initiated event signals that a share was started.
 * <p>
 * The event includes the following fields:
 * * sessionId: the identifier of the session.
 * * channel: the share channel.
 */
class ShareInitiatedEvent extends EventPayload {

    /**
     * Replaces the default event data and then sets the channel.
     */
    private ShareInitiatedEvent(String sessionId, String channel) {
        super("share-initiated", sessionId);
        eventData = new EventData(this, sessionId);
        eventData.channel = channel;
    }

    public static ShareInitiatedEvent create(String sessionId, String channel) {
        return new ShareInitiatedEvent(sessionId, channel);
    }
}
