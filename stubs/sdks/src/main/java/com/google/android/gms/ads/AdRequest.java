/*
 * Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): only the members the
 * Tellalin adapters call. Loads are answered later on the main looper; an empty ad unit id gets no fill.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The id is dropped, unlike Google's builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
