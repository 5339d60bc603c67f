package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Reported by the backend when a share sent from this app has been opened by another user.
 */
@Keep
public final class SentShareOpenedEvent extends NotificationEvent {
    /**
     * Filled by Gson from the event's JSON. It stays null when the backend leaves the field out.
     */
    @SerializedName("receiverUserId")
    private String receiverUserId;

    @Nullable
    public String getReceiverUserId() {
        return receiverUserId;
    }
}
