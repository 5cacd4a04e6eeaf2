/*
 * Serializable tag holder with Lombok getters for every field; clientId and campaignId are set
 * through setCi and setCa, the rest through Lombok setters.
 */
package com.tellalin.sdk.analytics.moat;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A campaign's Nielsen tag: ci is the client id, ca the campaign id.
 */
@Getter
public class NielsenData implements Serializable {

    private String clientId;

    private String campaignId;

    @Setter
    private String key;

    @Setter
    private String url;

    @Setter
    private String creativeId;

    @Setter
    private String placementId;

    /**
     * Has a getter but no setter, and nothing here assigns it, so it stays null.
     */
    private String adSessionId;

    public void setCi(String ci) {
        clientId = ci;
    }

    public void setCa(String ca) {
        campaignId = ca;
    }
}
