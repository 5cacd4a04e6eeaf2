package com.tellalin.sdk.models.adcampaign;

/**
 * A card as the campaign answer gives it; also what a campaign answers for a card it lacks.
 */
public class EmptyAdCard extends AdCard {
}
