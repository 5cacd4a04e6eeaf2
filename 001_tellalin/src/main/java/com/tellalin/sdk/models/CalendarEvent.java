/*
 * Serializable bean of six string fields with Lombok getters and setters; times, frequency and
 * count are kept as unparsed strings.
 */
package com.tellalin.sdk.models;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The event a calendar card offers to add.
 */
@Getter
@Setter
public class CalendarEvent implements Serializable {

    private String title;
    private String description;
    private String frequencyCount;
    private String frequency;
    private String startTime;
    private String endTime;
}
