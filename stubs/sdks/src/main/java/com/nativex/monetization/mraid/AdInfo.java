/*
 * Stand-in for the NativeX SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement gets no ad.
 */
package com.nativex.monetization.mraid;

/**
 * What the SDK says of a fetched ad: the stand-in's ads are videos with sound.
 */
public class AdInfo {

    /**
     * Always true in this stub, whatever the ad, while the NativeX SDK answers per fetched ad.
     */
    public boolean willPlayAudio() {
        return true;
    }
}
