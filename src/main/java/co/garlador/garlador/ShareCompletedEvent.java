package co.garlador.garlador;

/**
 * The share-completed event signals that a share was completed.
 * <p>
 * The event includes the following fields:
 * * sessionId: the identifier of the session.
 * * channel: the share channel.
 * * shareId: the ID of the share.
 */
class ShareCompletedEvent extends EventPayload {

    /**
     * Carries the channel and share id alongside the session id.
     */
    private ShareCompletedEvent(String sessionId, String channel, String shareId) {
        super("share-completed", sessionId);
        eventData.channel = channel;
        eventData.shareId = shareId;
    }

    public static ShareCompletedEvent create(String sessionId, String channel, String shareId) {
        return new ShareCompletedEvent(sessionId, channel, shareId);
    }
}
