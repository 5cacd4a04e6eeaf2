/*
 * Key for one ad request from the app, used in hash maps to find the adapter, show state and
 * banner unit of that request. Width and height are left out of equality, so banners of one id
 * with different sizes share one key.
 */
package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;

import java.io.Serializable;

/**
 * What the app asks for: a screen (campaign id), rewarded or not, in one format. Two configs are
 * equal when those three are; a banner slot also carries its size.
 */
public class AdConfig implements Serializable, Cloneable {

    public String screenName;

    public boolean isRewarded;

    public AdFormat adFormat;

    public int sWidth;

    public int sHeight;

    public static AdConfig createWith(String campaignId, boolean isRewarded, AdFormat format) {
        AdConfig config = new AdConfig();
        config.screenName = campaignId;
        config.isRewarded = isRewarded;
        config.adFormat = format;
        return config;
    }

    @Override
    public AdConfig clone() {
        try {
            // Shallow copy: the copy shares the screen name string and the format with the
            // original.
            return (AdConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdConfig)) {
            return false;
        }
        AdConfig config = (AdConfig) other;
        return isRewarded == config.isRewarded && adFormat == config.adFormat
                && (screenName == null ? config.screenName == null : screenName.equals(config.screenName));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal configs hash alike; a null name or
        // format counts as 0.
        return ((screenName == null ? 0 : screenName.hashCode()) * 31 + (isRewarded ? 1 : 0)) * 31
                + (adFormat == null ? 0 : adFormat.hashCode());
    }

    @Override
    public String toString() {
        return adFormat + " " + screenName + (isRewarded ? " (rewarded)" : "");
    }
}
