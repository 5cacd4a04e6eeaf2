/*
 * Gates each native feature on the list the ad was offered, and calling or texting also on the
 * device having telephony.
 */
package com.tellalin.org.nexage.sourcekit.mraid.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The native features an ad may use: those it was offered that the device has.
 */
public class MRAIDNativeFeatureManager {

    private final Context context;
    private final List<String> features;

    public MRAIDNativeFeatureManager(Context context, List<String> features) {
        this.context = context;
        this.features = features;
    }

    public boolean isSupported(String feature) {
        // Example: with features ["tel"], "tel" on a device without telephony gives false, and an
        // unlisted "calendar" gives false on any device.
        return features.contains(feature) && (!feature.equals("tel") && !feature.equals("sms")
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }
}
