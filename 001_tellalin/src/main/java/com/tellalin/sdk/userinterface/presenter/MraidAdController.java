package com.tellalin.sdk.userinterface.presenter;

import android.content.Intent;
import android.widget.FrameLayout;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

/**
 * Shows an HTML (MRAID) campaign in the ad activity through a MraidAdPresenter and passes its
 * events on to the activity.
 */
public class MraidAdController implements MraidAdPresenter.MraidAdPresenterListener {

    private final TellalinAdActivity activity;
    private final MraidAdPresenter presenter;

    public MraidAdController(TellalinAdActivity activity, FrameLayout root, String html, String baseUrl) {
        this.activity = activity;
        presenter = new MraidAdPresenter(activity, true);
        presenter.setListener(this);
        presenter.setBaseUrl(baseUrl);
        root.addView(presenter.getView());
        presenter.loadAd(null, html);
    }

    public void pause() {
        presenter.pause();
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
        activity.onAdShown();
    }

    /**
     * An intent: URL names the page to open without the app in its browser_fallback_url.
     */
    @Override
    public void onIntentRequested(String uri) {
        String fallback = null;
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
