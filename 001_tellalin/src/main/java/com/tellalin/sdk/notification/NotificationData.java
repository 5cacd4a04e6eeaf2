/*
 * Carries one notification's fields as strings, exactly as NotificationParser reads them.
 * NotificationTracker parses hour, days, dates and frequency into integers or a date when it
 * schedules, and any field that does not parse makes that schedule fail and be logged.
 */
package com.tellalin.sdk.notification;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A notification as the server lists it and tbl_notification keeps it. repeat_by is "daily" (every
 * frequency days), "weekly" (on the day of the week in days, 1 = Sunday), "monthly" (on the day of
 * the month in dates) or "once" (on the date yyyy-MM-dd in dates), each at hour.
 */
@Getter
@Setter
public class NotificationData implements Serializable {

    private String notificationId;
    private String appId;
    private String header;
    private String body;
    private String imageUrl;
    private String imageLocalPath;
    private String uuid;
    private String timestamp;
    private String updateTime;
    private String repeatBy;
    private String frequency;
    private String dates;
    private String hour;
    private String days;
}
