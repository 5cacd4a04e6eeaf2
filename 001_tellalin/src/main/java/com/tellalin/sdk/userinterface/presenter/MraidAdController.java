/*
 * Puts a full-screen MraidAdPresenter inside the ad activity. The constructor builds the
 * presenter, attaches its view under the activity's root layout and loads the HTML. The activity
 * then forwards its lifecycle through pause, resume and release. Presenter callbacks go on to the
 * activity, and an intent URL is parsed here for its fallback before it is handed back to the
 * presenter. For a VPAID campaign, the page's event calls arrive on a JavaScript thread and are
 * posted to the main looper before they reach the activity.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

/**
 * Shows an HTML (MRAID) campaign in the ad activity through a MraidAdPresenter and passes its
 * events on to the activity; a VPAID page's events come through the "TellalinVpaid" interface.
 */
public class MraidAdController implements MraidAdPresenter.MraidAdPresenterListener {

    private final TellalinAdActivity activity;
    private final MraidAdPresenter presenter;
    /**
     * Bridge methods are called on a WebView background thread, so calls into the activity are
     * posted through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * What the VPAID page asks of the app: its background, and the VPAID ad's events.
     */
    public class VpaidBridge {

        @JavascriptInterface
        public String background() {
            return TellalinStorage.getStore(activity).getVpaidBackgroundImage();
        }

        @JavascriptInterface
        public void event(final String name, final String value) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The value is passed through unchanged; the activity reads it according to
                    // the event name.
                    activity.onVpaidEvent(name, value);
                }
            });
        }
    }

    public MraidAdController(TellalinAdActivity activity, FrameLayout root, String html, String baseUrl) {
        this.activity = activity;
        presenter = new MraidAdPresenter(activity, true);
        presenter.setListener(this);
        presenter.setBaseUrl(baseUrl);
        if (activity.getAdCampaign().isVPAIDAd()) {
            presenter.addJavascriptInterface(new VpaidBridge(), "TellalinVpaid");
        }
        // The presenter's view is added to the root before loading, so the page loads while it is
        // already on screen.
        root.addView(presenter.getView());
        presenter.loadAd(null, html);
    }

    public void pause() {
        presenter.pause();
    }

    public void resume() {
        presenter.resume();
    }

    public void release() {
        presenter.release();
    }

    @Override
    public void onAdLoaded() {
        Logger.d("HTML ad loaded");
    }

    @Override
    public void onAdShown() {
        // For a plain HTML ad the activity tracks the impression and reports the display; it does
        // nothing here for a VPAID ad.
        activity.onAdShown();
    }

    /**
     * An intent: URL names the page to open without the app in its browser_fallback_url.
     */
    @Override
    public void onIntentRequested(String uri) {
        String fallback = null;
        // If the URI fails to parse, fallback stays null and the presenter is still asked to open
        // the original URI.
        try {
            fallback = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        presenter.openIntent(uri, fallback);
    }

    @Override
    public void onAdClosed() {
        activity.onHtmlAdClosed();
    }

    @Override
    public void onAdTouched() {
        activity.onAdTouched();
    }
}
