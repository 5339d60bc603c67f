package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Receives the referral code and the share-opened notifications the backend sends back for the
 * links this user shared or opened, and hands them to Garlador's event tracker.
 */
class DeepLinkHandler implements ReferralListener {
    private final Garlador garlador;

    DeepLinkHandler(@NonNull Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onReferralCode(String referralCode) {
        // The backend's referral code is this user's id, as EventTracker stores it.
        garlador.eventTracker.onReferralCode(referralCode);
    }

    @Override
    public void onSentShareOpened(SentShareOpenedEvent event) {
        garlador.eventTracker.onSentShareOpened(event);
    }

    @Override
    public void onReceivedShareOpened(ReceivedShareOpenedEvent event) {
        garlador.eventTracker.onReceivedShareOpened(event);
    }
}
