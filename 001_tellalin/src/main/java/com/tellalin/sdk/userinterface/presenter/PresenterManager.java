/*
 * Process-wide singleton that listens to the accelerometer and, when the device has one, the
 * rotation-vector sensor, and turns their readings into tilt, shake and heading calls on the one
 * registered MRAIDExtensionCallback. register must come before any sensor event, because
 * onSensorChanged uses the callback directly. unregister removes both sensor listeners and drops
 * the callback. Each event kind keeps its own last-report time, so a report is skipped until its
 * interval in milliseconds has passed. Location updates are forwarded only while a callback is
 * registered.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;

/**
 * Watches the device's motion for an MRAID ad: shakes, tilts and the compass heading
 * (sensorValues[0], in degrees), each reported at most once per its interval.
 */
public final class PresenterManager implements SensorEventListener {

    private static final PresenterManager instance = new PresenterManager();

    public final float[] sensorValues = new float[3];

    private SensorManager sensors;
    private MRAIDExtensionCallback callback;
    /**
     * Shake threshold in m/s² above gravity, compared with the magnitude of the acceleration; the
     * intervals below are in milliseconds.
     */
    private int shakeIntensity = 12;
    private int shakeInterval = 1000;
    private int tiltInterval = 1000;
    private int headingInterval = 1000;
    /**
     * Uptime stamps of the last reports; because they start at zero, the first event of each kind
     * gets through once uptime exceeds its interval.
     */
    private long lastShake, lastTilt, lastHeading;
    private final float[] rotation = new float[9];

    public static PresenterManager getInstance() {
        return instance;
    }

    public boolean isRegistered() {
        return callback != null;
    }

    public boolean canRegister(Context context) {
        return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public boolean hasHeadingSensor(Context context) {
        return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    public void register(Context context, MRAIDExtensionCallback callback) {
        this.callback = callback;
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        if (hasHeadingSensor(context)) {
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregister() {
        sensors.unregisterListener(this);
        callback = null;
    }

    public void setShakeProperties(int intensity, int interval) {
        shakeIntensity = intensity;
        shakeInterval = interval;
    }

    public void setTiltInterval(int interval) {
        tiltInterval = interval;
    }

    public void setHeadingInterval(int interval) {
        headingInterval = interval;
    }

    /**
     * A location update, from AppInfo's location updates.
     */
    public void onLocation(Location location) {
        if (callback != null) {
            callback.onLocationChange(location);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.uptimeMillis();
        float[] v = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (now - lastTilt >= tiltInterval) {
                lastTilt = now;
                callback.tilt("tilt", v[0], v[1], v[2]);
            }
            // Magnitude minus standard gravity. A phone at rest reads about 9.81, which gives
            // about 0. A reading of (15, 10, 5) has magnitude about 18.71 and force about 8.9,
            // which is below the default 12.
            float force = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH;
            if (force > shakeIntensity && now - lastShake >= shakeInterval) {
                lastShake = now;
                callback.onShake(force);
            }
        } else if (now - lastHeading >= headingInterval) {
            lastHeading = now;
            SensorManager.getRotationMatrixFromVector(rotation, v);
            SensorManager.getOrientation(rotation, sensorValues);
            // Azimuth from -π to π radians becomes degrees in [0, 360): -90° becomes 270 and 45°
            // stays 45.
            sensorValues[0] = (float) ((Math.toDegrees(sensorValues[0]) + 360) % 360);
            callback.onHeadingChange(sensorValues[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
