/*
 * Value object describing a clicked referral link: the target Uri and an optional referral code,
 * created by Garlador.handleDeepLink. android.net.Uri is not Serializable, so custom writeObject
 * and readObject methods store the Uri as its string and parse it back, and write the referral
 * code as an ordinary object.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public final class LinkClickedEvent implements Serializable
{
    private static final long serialVersionUID = 1L;
    @Nullable
    private ReferralCode referralCode;
    @NonNull
    private Uri url;
    
    LinkClickedEvent(@NonNull final Uri url, @Nullable final ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }
    
    @Keep
    @NonNull
    public Uri getUrl() {
        return this.url;
    }
    
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return this.referralCode;
    }
    
    @Override
    public String toString() {
        // Prints null for a missing code, for example LinkClickedEvent(url="x",
        // referralCode=null); otherwise it uses the code's toString(true).
        String value;
        if (this.referralCode != null) {
            value = this.referralCode.toString(true);
        }
        else {
            value = null;
        }
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)", this.getUrl(), value);
    }
    
    /**
     * The write order (url string, then code) must match the read order in readObject.
     */
    private void writeObject(final ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(this.url.toString());
        objectOutputStream.writeObject(this.referralCode);
    }
    
    private void readObject(final ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // A stream holding other types here fails with ClassCastException.
        this.url = Uri.parse((String)objectInputStream.readObject());
        this.referralCode = (ReferralCode)objectInputStream.readObject();
    }
}
