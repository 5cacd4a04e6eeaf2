/*
 * Pairs a shown or clicked event with the notification's id, uuid and timestamp.
 */
package com.tellalin.sdk.notification;

import lombok.Getter;
import lombok.Setter;

/**
 * A notification event, reported to the server.
 */
@Getter
@Setter
public class NotificationEvent {

    /**
     * The number for the event comes from its getValue.
     */
    private TellalinNotificationEvents event;
    private String notificationId;
    private String uuid;
    private String timestamp;

    /**
     * A notification is tracked by its uuid.
     */
    public String getTrackId() {
        return uuid;
    }
}
