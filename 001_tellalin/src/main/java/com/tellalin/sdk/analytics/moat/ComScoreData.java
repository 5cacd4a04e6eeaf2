/*
 * Serializable holder for three campaign ids; Lombok generates a getter and setter for each.
 */
package com.tellalin.sdk.analytics.moat;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A campaign's comScore ids.
 */
@Getter
@Setter
public class ComScoreData implements Serializable {

    private String creativeId;

    private String campaignId;

    private String placementId;
}
