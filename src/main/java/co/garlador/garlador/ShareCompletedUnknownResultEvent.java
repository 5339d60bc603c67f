package co.garlador.garlador;

/**
 * The share-completed-unknown-result event signals that a share ended with an unknown result.
 * <p>
 * The event includes the following fields:
 * * sessionId: the identifier of the session.
 * * channel: the share channel.
 * * shareId: the ID of the share.
 */
class ShareCompletedUnknownResultEvent extends EventPayload {

    /**
     * Used when the platform cannot report whether the share actually went through.
     */
    private ShareCompletedUnknownResultEvent(String sessionId, String channel, String shareId) {
        super("share-completed-unknown-result", sessionId);
        eventData.channel = channel;
        eventData.shareId = shareId;
    }

    public static ShareCompletedUnknownResultEvent create(String sessionId, String channel, String shareId) {
        return new ShareCompletedUnknownResultEvent(sessionId, channel, shareId);
    }
}
