/*
 * Static helpers that read device and app facts for request parameters, and that run one shared
 * location listener for MRAID ads. startLocationUpdates stores the listener in a static field and
 * registers it with every enabled provider, and each new fix goes to PresenterManager.
 * stopLocationUpdates unregisters that same listener and clears the field, so isLocationUpdating
 * tells whether updates are running. The interval and filter fields are read only when updates
 * start, so changing them affects only later starts.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.tellalin.sdk.userinterface.presenter.PresenterManager;

/**
 * What the SDK reads of the device and the app.
 */
public final class AppInfo {

    /** the MRAID ad's location settings: seconds between updates, metres of movement */
    public static int locationInterval = 60;
    public static int locationFilter = 10;

    /**
     * Set by startLocationUpdates, cleared by stopLocationUpdates, read by isLocationUpdating.
     */
    private static LocationListener locationListener;

    /**
     * The device's id (Settings.Secure.ANDROID_ID), sent as os_id.
     */
    public static String getOsId(Context context) {
        String osId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null, so callers get an empty string instead; the token in
        // ParamEncoder then hashes only timestamp and key.
        return osId != null ? osId : "";
    }

    public static long getCurrentTime() {
        // Wall-clock milliseconds since the epoch; ParamEncoder sends it as the timestamp and
        // hashes it into the token.
        return System.currentTimeMillis();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) {
        try {
            // If the package lookup fails, an empty version string is sent instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getConnectionType(Context context) {
        // Without a connectivity service, or without a connected active network, the answer is
        // "none"; any connected type other than Wi-Fi, Ethernet included, counts as "mobile".
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            return "none";
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean hasLocationPermission(Context context) {
        // Only ACCESS_COARSE_LOCATION is checked; getDeviceLocation returns null without it.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationUpdating() {
        return locationListener != null;
    }

    /**
     * Location updates for an MRAID ad, passed on through PresenterManager.
     */
    public static void startLocationUpdates(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Provider state changes are ignored; only new fixes are forwarded to the presenters.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                PresenterManager.getInstance().onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Registers with every enabled provider, so each of them can deliver fixes.
        for (String provider : manager.getProviders(true)) {
            // The interval field is in seconds and the call takes milliseconds: 60 becomes 60000
            // ms; the long literal keeps large values from overflowing int.
            manager.requestLocationUpdates(provider, locationInterval * 1000L, locationFilter, locationListener);
        }
    }

    public static void stopLocationUpdates(Context context) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        // Clearing the field makes isLocationUpdating false again.
        locationListener = null;
    }

    public static Location getLastLocation(Context context) {
        // Gives the same answer as getDeviceLocation.
        return getDeviceLocation(context);
    }

    /**
     * The last location any provider knows, or null without the permission or a fix.
     */
    public static Location getDeviceLocation(Context context) {
        if (!hasLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Providers are tried in the order getProviders returns them, and the first non-null
        // cached fix wins even if another provider holds a newer one; no fresh fix is requested.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
