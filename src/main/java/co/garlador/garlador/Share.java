package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Map;

/**
 * A share of the app, identified by its referral code. Stored locally and sent to the server as
 * JSON by Gson, so every field is plain data.
 */
public class Share implements Comparable<Share> {

    /**
     * The field names are the JSON keys Gson writes, so renaming one changes the stored and sent
     * format.
     */
    private ReferralCode referralCode;
    private Uri url;
    /**
     * The base uri the share was made under; sent with the share.
     */
    private Uri uri;
    private Map<String, String> data;
    private String mediaId;
    private Date createdAt;
    private boolean uploaded;
    private boolean changed;

    Share(@Nullable Uri url, @Nullable Map<String, String> data, @NonNull ReferralCode referralCode) {
        // A share without its own url points at the root of the app's links.
        this.url = url != null ? url : Uri.parse("/");
        this.data = data;
        this.referralCode = referralCode;
        // The creation time is the only key compareTo uses.
        this.createdAt = new Date();
    }

    /**
     * The share id is its referral code, so media files and server records are keyed by it.
     */
    @Keep
    @NonNull
    public String getId() {
        return referralCode.toString();
    }

    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Nullable String getMediaId() {
        return mediaId;
    }

    void setUri(@NonNull Uri uri) {
        this.uri = uri;
    }

    /**
     * Builds the web link that opens this share: the given host and path, then the share's url
     * path, with the share id as the "_m" query parameter.
     */
    @NonNull Uri buildUri(String host, String path) {
        return new Uri.Builder()
                .scheme("https")
                .authority(host)
                .encodedPath(path)
                .appendEncodedPath(url.getEncodedPath().replaceFirst("^/", ""))
                .appendQueryParameter("_m", getId())
                .build();
    }

    /**
     * Stores the recording's media identifier; the share's media files and uploads use it.
     */
    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void clearMedia() {
        this.mediaId = null;
    }

    boolean isUploaded() {
        return uploaded;
    }

    void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(@NonNull Share other) {
        // The arguments are swapped to sort newest first. Shares created at the same instant
        // compare equal.
        return other.createdAt.compareTo(createdAt);
    }
}
