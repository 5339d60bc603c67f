package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * A referral code: the 8-character user id the backend gave the sender, followed by a suffix that
 * tells the sender's shares apart.
 */
@Keep
public final class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;
    @Nullable
    private final String userId;
    private final String suffix;

    ReferralCode(@Nullable String userId, String suffix) {
        this.userId = userId;
        this.suffix = suffix;
    }

    boolean hasUserId() {
        return userId != null;
    }

    /**
     * Valid only with a user id and a non-empty suffix.
     */
    boolean isValid() {
        return hasUserId() && suffix != null && !suffix.isEmpty();
    }

    /**
     * The code as it appears in links and is sent to the backend.
     */
    @NonNull
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * With verbose set, names both parts, for logs.
     */
    @NonNull
    public String toString(boolean verbose) {
        if (verbose) {
            // A fixed locale keeps log output the same whatever the device language.
            return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", suffix=\"%s\")", userId, suffix);
        }
        // A missing user id leaves the suffix alone: "ab12cd34" with "x1" gives "ab12cd34x1".
        return (userId == null ? "" : userId) + suffix;
    }
}
