/*
 * A plain FrameLayout whose two constructors let it be created in code or inflated from an XML
 * layout; loadBannerAd replaces its children with a presenter's view.
 */
package com.tellalin.sdk.banners;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view an app puts in its layout to hold a banner; TellalinAds.Banner.loadBanner fills it.
 */
@Keep
public class TellalinBannerView extends FrameLayout {

    public TellalinBannerView(Context context) {
        super(context);
    }

    public TellalinBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
