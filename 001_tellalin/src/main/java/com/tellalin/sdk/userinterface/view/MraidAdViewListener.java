/*
 * Callbacks an MRAID ad view makes as its ad loads, shows and hides.
 */
package com.tellalin.sdk.userinterface.view;

public interface MraidAdViewListener {

    void onMraidLoaded(MraidAdView adView);

    void onMraidShown(MraidAdView adView);

    void onMraidHidden(MraidAdView adView);
}
