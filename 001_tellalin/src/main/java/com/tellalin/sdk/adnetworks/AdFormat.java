/*
 * Ad formats, each with the integer code that fetch requests send as the ad_format parameter.
 */
package com.tellalin.sdk.adnetworks;

public enum AdFormat {
    VIDEO(1), INTERSTITIAL(2), BANNER(3), BRANDING(4);

    private final int value;

    AdFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
