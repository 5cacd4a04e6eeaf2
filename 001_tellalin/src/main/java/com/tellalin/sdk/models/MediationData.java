/*
 * Immutable pair of a network id and a reward amount; Lombok makes a constructor that takes both,
 * in that order.
 */
package com.tellalin.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The reward a third-party network granted, reported to the Tellalin server.
 */
@Getter
@AllArgsConstructor
public class MediationData {

    private final String networkId;

    private final double virtualCurrency;
}
