/*
 * Holds seven playback-event values as strings and turns them into a query string with
 * toQueryString. Every field starts as the empty string. The setters store whatever they are
 * given, including null, without any checks.
 */
package com.tellalin.sdk.models;

import com.tellalin.sdk.utils.UrlParamAppender;

/**
 * Playback event parameters that can be written out as a URL query string.
 */
public class PlaybackEventParams {
    private String deviceId = "";

    private String sex = "";

    private String age = "";

    private String offerId = "";

    private String appId = "";

    private String reason = "";

    private String watchTime = "";

    public PlaybackEventParams() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String aDeviceId) {
        this.deviceId = aDeviceId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String aSex) {
        this.sex = aSex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String aAge) {
        this.age = aAge;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String aOfferId) {
        this.offerId = aOfferId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String aAppId) {
        this.appId = aAppId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String aReason) {
        this.reason = aReason;
    }

    public String getWatchTime() {
        return watchTime;
    }

    public void setWatchTime(String aWatchTime) {
        this.watchTime = aWatchTime;
    }

    /**
     * Builds the string by passing each key prefix and its value to UrlParamAppender.append in a
     * fixed order. device_id goes first with no leading ampersand, so each later prefix carries
     * its own & separator. If these calls are reordered, the & must be moved off whichever key
     * becomes first.
     */
    public String toQueryString() {
        StringBuilder p = new StringBuilder();
        UrlParamAppender.append(p, "device_id=", getDeviceId());
        UrlParamAppender.append(p, "&sex=", getSex());
        UrlParamAppender.append(p, "&age=", getAge());
        UrlParamAppender.append(p, "&offer_id=", getOfferId());
        UrlParamAppender.append(p, "&app_id=", getAppId());
        UrlParamAppender.append(p, "&reason=", getReason());
        UrlParamAppender.append(p, "&watch_time=", getWatchTime());
        return p.toString();
    }

}
