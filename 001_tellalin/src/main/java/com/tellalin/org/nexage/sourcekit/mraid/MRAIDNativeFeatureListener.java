/*
 * Callbacks through which an MRAID ad's native requests reach the app: calling, messaging, media,
 * camera, calendar, browser, intents and sensor settings, each passed as a URL, JSON text or
 * numbers.
 */
package com.tellalin.org.nexage.sourcekit.mraid;

/**
 * What an MRAID ad asks of the device.
 */
public interface MRAIDNativeFeatureListener {

    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeaturePlayAudio(String url);

    void mraidNativeFeatureOpenCamera();

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String phone);

    void mraidNativeFeatureSetShakeProperties(double interval, double intensity);

    void mraidNativeFeatureSetTiltProperties(double interval, double gyro);

    void mraidNativeFeatureSetHeadingProperties(double interval, double filter);

    /**
     * Unlike the shake, tilt and heading setters, the filter comes before the interval here.
     */
    void mraidNativeFeatureSetLocationProperties(double filter, double interval);

    void mraidNativeFeatureSendMail(String emailAddress);

    void mraidNativeFeatureOpenIntent(String intentUrl);
}
