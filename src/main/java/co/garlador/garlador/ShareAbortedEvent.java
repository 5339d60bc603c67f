package co.garlador.garlador;

/**
 * The share-aborted event signals that a share was dismissed.
 * <p>
 * The event includes the following fields:
 * * sessionId: the identifier of the session.
 * * channel: the share channel.
 * * shareId: the ID of the share.
 */
class ShareAbortedEvent extends EventPayload {

    /**
     * Carries the channel and share id alongside the session id.
     */
    private ShareAbortedEvent(String sessionId, String channel, String shareId) {
        super("share-aborted", sessionId);
        eventData.channel = channel;
        eventData.shareId = shareId;
    }

    public static ShareAbortedEvent create(String sessionId, String channel, String shareId) {
        return new ShareAbortedEvent(sessionId, channel, shareId);
    }
}
