package com.tellalin.sdk.models.adcampaign;

import java.io.Serializable;

/**
 * One card of a campaign: id 1 is the start card, id 2 the end card.
 */
public abstract class AdCard implements Serializable {
}
