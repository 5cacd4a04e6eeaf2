/*
 * Immutable view of one network entry from the server's JSON, with every value read once in the
 * constructor; Lombok generates a getter for each field, customData included.
 */
package com.tellalin.sdk.adnetworks;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.Getter;

/**
 * One ad network of the server's init answer, with the custom data its adapter reads.
 */
@Getter
public class AdNetworkInfo implements Serializable {

    private final String networkId;

    private final String name;

    private final String className;

    private final int networkType;

    private final int adFormat;

    private final Map<String, String> customData = new HashMap<>();

    public AdNetworkInfo(JSONObject network) {
        // Absent keys default to optString's empty string and optInt's 0, so a partial entry never
        // throws.
        networkId = network.optString("network_id");
        name = network.optString("name");
        className = network.optString("class_name");
        networkType = network.optInt("network_type");
        adFormat = network.optInt("ad_format");
        // Without custom_data the map stays empty; each value is stored in its string form, so a
        // number 5 becomes "5".
        JSONObject data = network.optJSONObject("custom_data");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                customData.put(key, data.optString(key));
            }
        }
    }
}
