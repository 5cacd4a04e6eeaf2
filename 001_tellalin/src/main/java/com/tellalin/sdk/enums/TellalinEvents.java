package com.tellalin.sdk.enums;

/**
 * The events a campaign's trackers are listed under; the description is the server's key.
 */
public enum TellalinEvents {
    VIDEO_EVENT_END_CARD_VIEW("creativeView"),
    VIDEO_EVENT_END_CARD_CLICK("clickTracking");

    private final String description;

    TellalinEvents(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
