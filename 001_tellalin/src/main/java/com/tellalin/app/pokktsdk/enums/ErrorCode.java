/*
 * Database failures the SDK can report, each carrying a fixed, readable description that
 * getErrorDescription returns, such as the text for a failed offer insert.
 */
package com.tellalin.app.pokktsdk.enums;

public enum ErrorCode {
    ERROR_DATABASE_OPEN("Could not open the SDK database"),
    ERROR_OFFER_TABLE_INSERT("Could not save the offer"),
    ERROR_OFFER_TABLE_UPDATE("Could not update the offer"),
    ERROR_NOTIFICATION_TABLE_INSERT("Could not save the notification");

    private final String errorDescription;

    ErrorCode(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
