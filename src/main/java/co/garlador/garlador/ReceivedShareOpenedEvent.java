package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Reported by the backend when this app has been opened from a share another user sent.
 */
@Keep
public final class ReceivedShareOpenedEvent extends NotificationEvent {
    @SerializedName("share")
    private Share share;
    @SerializedName("isFirstSession")
    private boolean firstSession;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("senderUserId")
    private String senderUserId;

    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Whether the share was opened in this device's first session.
     */
    public boolean isFirstSession() {
        return firstSession;
    }

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getSenderUserId() {
        return senderUserId;
    }
}
