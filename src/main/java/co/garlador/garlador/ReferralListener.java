package co.garlador.garlador;

/**
 * Receives the referral code and notifications from sync responses.
 */
interface ReferralListener {
    /**
     * The code is given as its string form.
     */
    void onReferralCode(String referralCode);
    void onSentShareOpened(SentShareOpenedEvent event);
    void onReceivedShareOpened(ReceivedShareOpenedEvent event);
}
