/*
 * Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {

    /**
     * Ignored here, while Audience Network serves test ads to these devices.
     */
    public static void addTestDevices(Collection<String> deviceIds) {
    }
}
