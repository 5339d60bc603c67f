package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Event describing an SDK-internal action, such as a shared link clicked or a share opened.
 */
@Deprecated
public final class Event implements Serializable {
    /**
     * Stays null until setCreatedAt is called, and getCreatedAt reports that as "not available".
     */
    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("type")
    @NonNull
    @Keep
    public final EventType type;

    @SerializedName("data")
    private final Map<String, Object> data;

    @SerializedName("isFirstSession")
    private final boolean firstSession;

    @SerializedName("share")
    private Share share;

    /**
     * The url and referral code go into the data map, where the getters read them back.
     */
    Event(@NonNull EventType type, boolean firstSession, @NonNull String url, @Nullable ReferralCode referralCode) {
      this.type = type;
      this.firstSession = firstSession;
      this.data = new HashMap<>();
      this.data.put("url", url);
      // A null referral code is still stored under its key, and getReferralCode then returns null.
      this.data.put("referralCode", referralCode);
    }

    void setShare(Share share) {
        this.share = share;
    }

    /**
     * Get the share.
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Get the data payload of the event.
     *
     * @return map with variable payload
     */
    @Keep
    @NonNull
    public Map<String, Object> getData() {
        // Returns the live map, so a caller's changes also show in the getters below.
        return data;
    }

    /**
     * Get the userId of the user receiving the share.
     *
     * @return the receiver userId
     */
    @Keep
    @Nullable
    public String getReceiverUserId() {
        // Nothing in this class stores "receiverUserId", so it is null unless the map was filled
        // from elsewhere.
        return (String) this.getData().get("receiverUserId");
    }

    /**
     * Get the userId of the user who sent the share.
     *
     * @return the sender userId
     */
    @Keep
    @Nullable
    public String getSenderUserId() {
        return (String) this.getData().get("senderUserId");
    }

    /**
     * Get the referralCode of the event.
     *
     * @return the referralCode, or null
     */
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return (ReferralCode) this.getData().get("referralCode");
    }

    /**
     * Get the url of the event, "/" if none is set.
     *
     * @return url
     */
    @Keep
    @NonNull
    public String getUrl() {
        // A null url was possible through the constructor, so it is mapped to "/" here.
        String url = (String) this.getData().get("url");
        if (url == null) {
            return "/";
        } else {
            return url;
        }
    }

    /**
     * Is this the first session on this device?
     *
     * NOTE: Always false for EventType#LINK_CLICKED events.
     *
     * @return boolean
     */
    @Keep
    public boolean isFirstSession() {
        // Link clicks ignore the stored flag and always report false.
        if (this.type == EventType.LINK_CLICKED) {
            GarladorLog.debug("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        }
        return this.firstSession;
    }

    /**
     * Get the local-time timestamp when this Event was created.
     *
     * @return local-time timestamp when this Event was created, null means not available
     */
    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
