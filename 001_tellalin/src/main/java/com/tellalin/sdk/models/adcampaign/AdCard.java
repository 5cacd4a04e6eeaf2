/*
 * Holds one campaign card as the campaign answer describes it. The two string setters turn the
 * answer's text into the int id and the int creative type that ImageCardPresenter compares
 * against.
 */
package com.tellalin.sdk.models.adcampaign;

import com.tellalin.sdk.models.CalendarEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One card of a campaign: id 1 is the start card, id 2 the end card. Creative type 1 is an image,
 * 2 a video (with a fallback url and a prefetch threshold).
 */
@Getter
@Setter
public abstract class AdCard implements Serializable {

    private int id;
    private String url = "";
    private int creativeType;
    /** seconds */
    private int duration;
    private String fallbackUrl = "";
    private int prefetchThreshold = 100;
    private CalendarEvent calendarEvent;
    private String clickThrough = "";
    /** event → tracker urls, filled in place */
    private final Map<String, List<String>> trackers = new HashMap<>();

    /**
     * A card without a numeric id gets 0, which no campaign asks for.
     */
    public void setId(String id) {
        // Trims first, so " 2 " gives 2; any text that does not parse, such as "end", gives 0.
        try {
            this.id = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            this.id = 0;
        }
    }

    /**
     * "image" or "video", or the number itself.
     */
    public void setCreativeType(String type) {
        // Case is ignored, so "VIDEO" gives 2 and "Image" gives 1. A string of digits gives its
        // number, so "2" also gives 2; anything else, including "-1", gives 0.
        creativeType = "video".equalsIgnoreCase(type) ? 2 : "image".equalsIgnoreCase(type) ? 1
                : type.matches("\\d+") ? Integer.parseInt(type) : 0;
    }
}
