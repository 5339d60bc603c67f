/*
 * Turns each of three event dispatches into one Event of the matching EventType and hands it to
 * the wrapped listener as a one-element list. Link clicks carry only a path and referral code and
 * are never marked first-session. Share-open events also take the share, its creation time and the
 * other user's id, which goes into the event's data map.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.Collections;

/**
 * Adapter that receives event dispatches and forwards them to a {@link Garlador.OnEventsReceivedListener}
 */
final class EventListenerAdapter extends EventListener {
    final Garlador.OnEventsReceivedListener listener;

    EventListenerAdapter(Garlador.OnEventsReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void linkClicked(@NonNull LinkClickedEvent linkClickedEvent) {
        // The first-session flag is fixed at false, since a link click has no session info to pass
        // on.
        Event event = new Event(EventType.LINK_CLICKED,
                false,
                linkClickedEvent.getUrl().getPath() + "",
                linkClickedEvent.getReferralCode()
        );

        // Collections.singletonList is immutable, so the listener gets a fixed one-item list it
        // cannot change.
        listener.onEventsReceived(Collections.singletonList(event));
    }

    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent) {
        Share share = receivedShareOpenedEvent.getShare();

        // Without a share the event carries "/" as its url, as getUrl gives for none, and no
        // referral code.
        String url = "/";
        ReferralCode referralCode = null;
        if (share != null) {
            url = share.getUrl().getPath();
            referralCode = share.getReferralCode();
        }

        Event event = new Event(EventType.RECEIVED_SHARE_OPENED,
                receivedShareOpenedEvent.isFirstSession(),
                url + "",
                referralCode
        );

        // Set even when null, so the listener can tell that no share came with the event.
        event.setShare(share);
        event.setCreatedAt(receivedShareOpenedEvent.getCreatedAt());
        // The sender id is stored under "senderUserId" whatever its value, including null.
        event.getData().put("senderUserId",  receivedShareOpenedEvent.getSenderUserId());

        listener.onEventsReceived(Collections.singletonList(event));
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent) {
        Share share = sentShareOpenedEvent.getShare();

        // Same fallback as for received shares: "/" and no referral code when the event has no
        // share.
        String url = "/";
        ReferralCode referralCode = null;
        if (share != null) {
            url = share.getUrl().getPath();
            referralCode = share.getReferralCode();
        }

        Event event = new Event(EventType.SENT_SHARE_OPENED,
                sentShareOpenedEvent.isFirstSession(),
                url + "",
                referralCode
        );

        event.setShare(share);
        event.setCreatedAt(sentShareOpenedEvent.getCreatedAt());
        // Mirrors the received case but stores the other party under "receiverUserId".
        event.getData().put("receiverUserId", sentShareOpenedEvent.getReceiverUserId());


        listener.onEventsReceived(Collections.singletonList(event));
    }
}
