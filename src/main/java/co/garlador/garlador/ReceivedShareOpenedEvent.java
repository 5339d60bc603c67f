package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Reported by the backend when this app has been opened from a share another user sent.
 */
@Keep
public final class ReceivedShareOpenedEvent extends NotificationEvent {
    /**
     * Null when the response has no senderUserId.
     */
    @SerializedName("senderUserId")
    private String senderUserId;

    @Nullable
    public String getSenderUserId() {
        return senderUserId;
    }
}
