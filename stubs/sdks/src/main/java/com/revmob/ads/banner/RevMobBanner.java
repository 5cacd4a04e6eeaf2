/*
 * Stand-in for the RevMob SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session needs an app id.
 */
package com.revmob.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class RevMobBanner extends FrameLayout {

    public RevMobBanner(Context context) {
        super(context);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * In this stub release only hides the view, whereas RevMob's release frees the banner.
     */
    public void release() {
        setVisibility(GONE);
    }
}
