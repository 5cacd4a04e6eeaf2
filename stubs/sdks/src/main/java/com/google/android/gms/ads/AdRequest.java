/*
 * Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): only the members the
 * Tellalin adapters call. Loads are answered later on the main looper; an empty ad unit id gets no fill.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** the error code of a request that found no ad */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Answers a load later on the main looper: loaded for an ad unit, no fill for an empty one.
     */
    public static void answer(final String adUnitId, final Runnable loaded, final Runnable noFill) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                (adUnitId == null || adUnitId.trim().isEmpty() ? noFill : loaded).run();
            }
        });
    }
}
