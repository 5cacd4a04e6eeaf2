/*
 * Accumulates one run's data: a random id and a creation time fixed at construction, setters for
 * revenue and IGA data, and counters per network and event merged in networkEvents.
 */
package com.tellalin.sdk.session;

import com.tellalin.sdk.utils.AppInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One run of the app: its times, revenue, IGA data and the count of each ad network's events.
 */
@Getter
public class Session implements Serializable {

    private final UUID id = UUID.randomUUID();

    private final long createdTime = AppInfo.getCurrentTime();

    /**
     * Starts equal to createdTime.
     */
    @Setter
    private long lastActiveTime = createdTime;

    /**
     * -1 while the session has not ended.
     */
    private long endTime = -1;

    @Setter
    private float totalRevenue;

    @Setter
    private String igaData;

    private int totalVideoCount;

    private int purchaseCount;

    private String purchaseDetails = "";

    @Setter
    private int adNetworkId;

    private final List<SessionEvent> networkEvents = new ArrayList<>();

    /**
     * Counts one more video shown, by the network set last through setAdNetworkId.
     */
    public void incrementCount() {
        totalVideoCount++;
    }

    /**
     * A linear search for the network and event pair. The first report adds an entry with count 1
     * and later reports raise it, so two AD_DISPLAYED reports for network 4 give one entry with
     * count 2.
     */
    public void trackNetworkEvent(int networkId, NetworkTrackerEvents event) {
        for (SessionEvent sessionEvent : networkEvents) {
            if (sessionEvent.getNetworkId() == networkId && sessionEvent.getEvent() == event.getValue()) {
                sessionEvent.increment();
                return;
            }
        }
        networkEvents.add(new SessionEvent(networkId, event.getValue()));
    }

    public void clearNetworkEvents() {
        networkEvents.clear();
    }
}
