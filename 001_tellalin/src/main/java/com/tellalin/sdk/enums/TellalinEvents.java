/*
 * Each constant pairs a video or end-card event with the key its tracker urls use in server data;
 * VIDEO_EVENT_MID_POINT, for example, gives "midpoint".
 */
package com.tellalin.sdk.enums;

/**
 * The events a campaign's trackers are listed under; the description is the server's key.
 */
public enum TellalinEvents {
    VIDEO_EVENT_IMPRESSION("impression"),
    VIDEO_EVENT_START("start"),
    VIDEO_EVENT_FIRST_QUARTILE("firstQuartile"),
    VIDEO_EVENT_MID_POINT("midpoint"),
    VIDEO_EVENT_THIRD_QUARTILE("thirdQuartile"),
    VIDEO_EVENT_COMPLETE("complete"),
    VIDEO_EVENT_SKIP("skip"),
    VIDEO_EVENT_CLICK("click"),
    VIDEO_EVENT_CLOSE("close"),
    /**
     * The end-card events use the keys creativeView and clickTracking, not names built on end
     * card.
     */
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
