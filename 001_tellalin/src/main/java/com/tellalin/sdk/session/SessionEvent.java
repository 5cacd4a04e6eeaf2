/*
 * One network and event pair with its count; it is created at the first report, so the count
 * starts at 1.
 */
package com.tellalin.sdk.session;

import java.io.Serializable;

import lombok.Getter;

/**
 * How often one network reported one event in a session.
 */
@Getter
public class SessionEvent implements Serializable {

    private final int networkId;

    private final int event;

    private int count = 1;

    SessionEvent(int networkId, int event) {
        this.networkId = networkId;
        this.event = event;
    }

    void increment() {
        count++;
    }
}
