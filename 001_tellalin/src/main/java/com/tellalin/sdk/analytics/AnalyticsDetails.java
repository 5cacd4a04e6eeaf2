package com.tellalin.sdk.analytics;

import android.support.annotation.Keep;

/**
 * The app's analytics settings; handed in through TellalinAds.Analytics.setAnalyticsDetails.
 */
@Keep
public class AnalyticsDetails {
}
