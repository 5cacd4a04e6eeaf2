/*
 * Stand-in for the AerServ SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.aerserv.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AerServBanner extends FrameLayout {

    private AerServConfig config;

    public AerServBanner(Context context) {
        super(context);
    }

    /**
     * Only keeps the config; AerServ would also start loading a banner here, but this stub sends
     * nothing until show is called.
     */
    public AerServBanner configure(AerServConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        config.send(AerServEvent.AD_LOADED);
    }

    /**
     * Only swaps in a listener that does nothing, so later events are dropped; AerServ also tears
     * the banner down.
     */
    public void kill() {
        config.listener = (event, args) -> { };
    }
}
