/*
 * Stand-in for the Millennial Media SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner of a placement, shown by the SDK in the container it was created with.
 */
public class InlineAd {

    public static class AdSize {

        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        public static final AdSize LARGE_BANNER = new AdSize(320, 100);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);
        public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
        /** the container's width and a height that fits it */
        public static final AdSize SMART_BANNER = new AdSize(0, 0);

        public final int width;
        public final int height;

        private AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {

        /**
         * The size is ignored in this stub, whereas the Millennial Media SDK requests an ad of the
         * size set here.
         */
        public InlineAdMetadata setAdSize(AdSize adSize) {
            return this;
        }
    }

    public static class InlineErrorStatus {

        public String getDescription() {
            return "No fill";
        }
    }

    public interface InlineListener {

        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        void onClicked(InlineAd ad);

        void onResize(InlineAd ad, int width, int height);

        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd ad);

        void onCollapsed(InlineAd ad);

        void onAdLeftApplication(InlineAd ad);
    }

    private final String placementId;
    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void request(InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.trim().isEmpty()) {
                listener.onRequestFailed(this, new InlineErrorStatus());
                return;
            }
            // The container gets only a blank View, with no ad content, unlike the real SDK, which
            // places the loaded ad there.
            container.removeAllViews();
            container.addView(new View(container.getContext()));
            listener.onRequestSucceeded(this);
        });
    }
}
