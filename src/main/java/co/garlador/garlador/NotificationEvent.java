package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A notification the backend sends with a sync response: a share opened by a user.
 */
abstract class NotificationEvent {
    /**
     * Gson fills these fields by the names given. When a name is missing from the response,
     * objects stay null and firstSession stays false.
     */
    @SerializedName("share")
    private Share share;
    @SerializedName("isFirstSession")
    private boolean firstSession;
    @SerializedName("createdAt")
    private Date createdAt;

    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Whether the share was opened in the opener's first session, that is, it brought a new user.
     */
    public boolean isFirstSession() {
        return firstSession;
    }

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }
}
