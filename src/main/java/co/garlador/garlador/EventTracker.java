package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Passes link clicks and the backend's notifications to the event listener, and keeps the user id
 * the backend assigns, telling the user id listener after events have been sent.
 */
class EventTracker implements EventsSentListener {
    /**
     * Set when the listener is a deprecated Garlador.OnEventsReceivedListener wrapped by the start
     * overloads.
     */
    static boolean usesLegacyEventListener;

    /**
     * Receives the backend's referral code as the user's referral link.
     */
    private final ReferralCodeHolder referralCodeHolder;
    private final SharedPreferences preferences;
    @Nullable
    private final EventListener listener;
    @Nullable
    private Garlador.OnUserIdReceivedListener onUserIdReceivedListener;
    /**
     * The user id last given to the user id listener; cleared when another listener is set.
     */
    @Nullable
    private String reportedUserId;

    EventTracker(ReferralCodeHolder referralCodeHolder, SharedPreferences preferences, @Nullable EventListener listener) {
        this.referralCodeHolder = referralCodeHolder;
        this.preferences = preferences;
        this.listener = listener;
    }

    void onLinkClicked(@NonNull LinkClickedEvent event) {
        // Without an event listener, link clicks and notifications are dropped.
        if (listener != null) {
            listener.linkClicked(event);
        }
    }

    void onSentShareOpened(@NonNull SentShareOpenedEvent event) {
        if (listener != null) {
            listener.sentShareOpened(event);
        }
    }

    void onReceivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
        if (listener != null) {
            listener.receivedShareOpened(event);
        }
    }

    /**
     * The backend's referral code is this user's id; new referral codes start with it.
     */
    void onReferralCode(@NonNull String userId) {
        referralCodeHolder.setReferralLink(userId);
        // The id is stored under "garlador-referral-link", the same key onEventsSent reads it
        // from. apply() writes to disk later, but reads on these preferences see the new value at
        // once.
        preferences.edit().putString("garlador-referral-link", userId).apply();
    }

    synchronized void setOnUserIdReceivedListener(@NonNull Garlador.OnUserIdReceivedListener listener) {
        this.onUserIdReceivedListener = listener;
        // Clearing the reported id lets a newly set listener hear the current id after the next
        // send.
        this.reportedUserId = null;
    }

    @Override
    public synchronized void onEventsSent(List<EventPayload> events) {
        String userId = preferences.getString("garlador-referral-link", null);
        // Each listener hears a given user id at most once, and nothing is reported before the
        // backend has sent an id.
        if (userId == null || onUserIdReceivedListener == null || userId.equals(reportedUserId)) {
            return;
        }
        reportedUserId = userId;
        // The listener runs on the syncing thread while this tracker's lock is held.
        onUserIdReceivedListener.onUserIdReceived(userId);
    }
}
