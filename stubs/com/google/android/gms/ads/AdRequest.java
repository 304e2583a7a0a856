// Stand-in for the Google Mobile Ads request (ad service): there is no service to send it to.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code every load ends with here: no ad is ever served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
