/*
 * Lombok bean in which productId and currency start as empty strings rather than null, and price
 * starts at 0.
 */
package com.tellalin.sdk.models;

import android.support.annotation.Keep;

import lombok.Getter;
import lombok.Setter;

/**
 * One in-app purchase, as the app reports it through TellalinAds.Analytics.trackIAP.
 */
@Keep
@Getter
@Setter
public class InAppPurchaseDetail {

    private String productId = "";

    private float price;

    private String currency = "";
}
