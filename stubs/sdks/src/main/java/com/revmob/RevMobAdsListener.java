/*
 * Stand-in for the RevMob SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session needs an app id.
 */
package com.revmob;

public class RevMobAdsListener {

    public void onRevMobSessionStarted() {
    }

    public void onRevMobAdReceived() {
    }

    public void onRevMobAdNotReceived(String message) {
    }

    public void onRevMobAdDisplayed() {
    }

    public void onRevMobAdDismissed() {
    }

    public void onRevMobAdClicked() {
    }

    public void onRevMobVideoLoaded() {
    }

    public void onRevMobVideoNotCompletelyLoaded() {
    }

    public void onRevMobVideoStarted() {
    }

    public void onRevMobVideoFinished() {
    }

    public void onRevMobRewardedVideoLoaded() {
    }

    public void onRevMobRewardedVideoNotCompletelyLoaded() {
    }

    public void onRevMobRewardedVideoStarted() {
    }

    public void onRevMobRewardedVideoFinished() {
    }
}
