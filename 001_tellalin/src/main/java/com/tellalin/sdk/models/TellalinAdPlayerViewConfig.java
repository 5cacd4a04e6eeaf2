package com.tellalin.sdk.models;

import android.support.annotation.Keep;

/**
 * How the app wants the ad player shown; handed in through TellalinAds.setAdPlayerViewConfig.
 */
@Keep
public class TellalinAdPlayerViewConfig {
}
