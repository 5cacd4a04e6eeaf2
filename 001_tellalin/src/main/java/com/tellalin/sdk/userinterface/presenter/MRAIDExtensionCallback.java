/*
 * Callback that PresenterManager drives with shake, tilt, heading and location readings; its
 * implementer passes them on to the ad.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.location.Location;

/**
 * The device events an MRAID ad hears of beyond the MRAID standard.
 */
public interface MRAIDExtensionCallback {

    void onShake(float accuracy);

    void tilt(String name, float x, float y, float z);

    void onConnectionChange();

    void onLocationChange(Location location);

    void onHeadingChange(float angle);
}
