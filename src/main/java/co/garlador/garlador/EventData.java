package co.garlador.garlador;

/**
 * The "eventData" part of an EventPayload; fields left null are not sent.
 */
class EventData {
    String sessionId;
    String uri;
    String channel;
    String shareId;
    String appVersion;
    String referralCode;

    EventData(EventPayload payload, String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A session opened with a uri carries the referral code of the link Garlador last handled.
     */
    EventData(EventPayload payload, String sessionId, String uri) {
        this(payload, sessionId);
        this.uri = uri;
        Garlador garlador = Garlador.getInstance();
        // The referral code is added only for a session opened with a uri, while an instance
        // exists and it has a referral code.
        if (uri != null && garlador != null && garlador.referralCode != null) {
            this.referralCode = garlador.referralCode.toString();
        }
    }
}
