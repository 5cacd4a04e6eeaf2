/*
 * Ad events, each with the fixed number it is counted under in a session's SessionEvent.
 */
package com.tellalin.sdk.session;

/**
 * The ad events counted per network; the value is what the server receives.
 */
public enum NetworkTrackerEvents {
    AD_DISPLAYED(1), AD_COMPLETED(2), AD_GRATIFIED(3), AD_SKIPPED(4), AD_CLOSED(5);

    private final int value;

    NetworkTrackerEvents(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
