// Stand-in for Google Mobile Ads' AdRequest (play-services-ads before v20, not served here): the
// request an ad is loaded with.
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        /**
         * Ignores the device id, unlike Google Mobile Ads, which serves it test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
