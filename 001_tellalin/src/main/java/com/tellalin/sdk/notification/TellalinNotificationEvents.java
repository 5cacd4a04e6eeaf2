/*
 * The two notification events, each with the number getValue gives for it.
 */
package com.tellalin.sdk.notification;

public enum TellalinNotificationEvents {
    NOTIFICATION_SHOWN(1), NOTIFICATION_CLICKED(2);

    private final int value;

    TellalinNotificationEvents(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
