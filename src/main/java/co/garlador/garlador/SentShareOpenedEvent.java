package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Reported by the backend when a share sent from this app has been opened by another user.
 */
@Keep
public final class SentShareOpenedEvent extends NotificationEvent {
    @SerializedName("share")
    private Share share;
    @SerializedName("isFirstSession")
    private boolean firstSession;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("receiverUserId")
    private String receiverUserId;

    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Whether the share was opened in the receiver's first session, that is, it brought a new
     * user.
     */
    public boolean isFirstSession() {
        return firstSession;
    }

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getReceiverUserId() {
        return receiverUserId;
    }
}
