/*
 * Runs an MRAID creative in a WebView inside a frame layout and handles both sides of the bridge.
 * A JavaScript mraid object is written ahead of the creative's HTML. Its calls come back through
 * the Bridge class and are posted to the main thread, and native events go to the page as script.
 * The order is construct, load, then show once the view is laid out; pause and resume switch
 * viewability. When the page finishes, its state becomes default and ready is fired. The listeners
 * given to load receive loaded, shown and hidden, as well as every native feature request.
 */
package com.tellalin.sdk.userinterface.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tellalin.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * An MRAID ad: a WebView whose page finds the mraid object (open, close, the native features, the
 * sensor settings, its placement, state, viewability and sizes) bridged to the app through the
 * "TellalinMraid" interface. Links the page follows are opened like mraid.open. An interstitial has
 * a close button of its own, which the page may hide with useCustomClose(true).
 */
public class MraidAdView {

    /**
     * A format string whose three %s slots take the placement type, the extended data as a
     * JavaScript literal, and the supported features as a JSON array. The object keeps listeners
     * per event name and fires them synchronously with the arguments after the name. setViewable
     * fires only on a real change, and open, close and feature calls go to the native interface.
     */
    private static final String BRIDGE = "<script>window.mraid={state:'loading',viewable:false,placementType:'%s',"
            + "screenSize:{width:0,height:0},maxSize:{width:0,height:0},listeners:{},extendedData:%s,"
            + "getVersion:function(){return '2.0'},getState:function(){return this.state},isViewable:function(){return this.viewable},"
            + "getPlacementType:function(){return this.placementType},getScreenSize:function(){return this.screenSize},"
            + "getMaxSize:function(){return this.maxSize},useCustomClose:function(c){TellalinMraid.useCustomClose(!!c)},"
            + "setState:function(s){this.state=s;this.fireEvent('stateChange',s)},"
            + "setViewable:function(v){if(this.viewable!=v){this.viewable=v;this.fireEvent('viewableChange',v)}},"
            + "supports:function(f){return %s.indexOf(f)>=0},"
            + "addEventListener:function(e,f){(this.listeners[e]=this.listeners[e]||[]).push(f)},"
            + "removeEventListener:function(e,f){var l=this.listeners[e]||[];if(l.indexOf(f)>=0)l.splice(l.indexOf(f),1)},"
            + "fireEvent:function(e){var a=[].slice.call(arguments,1);(this.listeners[e]||[]).forEach(function(f){f.apply(null,a)})},"
            + "open:function(u){TellalinMraid.open(u)},close:function(){TellalinMraid.close()},"
            + "createCalendarEvent:function(e){TellalinMraid.createCalendarEvent(JSON.stringify(e))},"
            + "playVideo:function(u){TellalinMraid.playVideo(u)},playAudio:function(u){TellalinMraid.playAudio(u)},"
            + "storePicture:function(u){TellalinMraid.storePicture(u)},openCamera:function(){TellalinMraid.openCamera()},"
            + "setShakeProperties:function(i,n){TellalinMraid.setShakeProperties(i,n)},setTiltProperties:function(i,g){TellalinMraid.setTiltProperties(i,g)},"
            + "setHeadingProperties:function(i,f){TellalinMraid.setHeadingProperties(i,f)},setLocationProperties:function(f,i){TellalinMraid.setLocationProperties(f,i)}};"
            + "</script>";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout layout;
    private final WebView webView;
    private final String html;
    private final String placementType;
    private Button close;
    /**
     * Lets resume act only after a pause, so a resume without a pause sends no viewable event.
     */
    private boolean paused;
    private String baseUrl;
    private MRAIDNativeFeatureListener nativeListener;
    private MraidAdViewListener viewListener;

    public MraidAdView(Context context, boolean isInterstitial) {
        this(context, isInterstitial, false, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MraidAdView(Context context, boolean isInterstitial, boolean isProgrammatic, String html) {
        // load uses this HTML only when it is called with null HTML.
        this.html = html;
        placementType = isInterstitial ? "interstitial" : "inline";
        layout = new FrameLayout(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before any page loads, so the creative can reach it from its
        // first script.
        webView.addJavascriptInterface(new Bridge(), "TellalinMraid");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page tries goes to open instead of loading in this WebView.
                open(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page is told it is ready only after it has loaded; viewListener must already
                // be set, and load sets it before loading.
                fire("mraid.setState('default');mraid.fireEvent('ready')");
                viewListener.onMraidLoaded(MraidAdView.this);
            }
        });
        layout.addView(webView);
        // Only interstitials get the native close button, placed at the top end over the page.
        if (isInterstitial) {
            close = new Button(context);
            close.setText("Close");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(Color.argb(160, 0, 0, 0));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
    }

    public View getView() {
        return layout;
    }

    public MraidAdView getMraidView() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public void pause() {
        paused = true;
        // The page hears that it is not viewable before WebView.onPause runs, and resume calls
        // WebView.onResume before the page hears that it is viewable again, so the script is
        // always sent while the WebView is active.
        fire("mraid.setViewable(false)");
        webView.onPause();
    }

    public void resume() {
        if (paused) {
            paused = false;
            webView.onResume();
            fire("mraid.setViewable(true)");
        }
    }

    public void setBaseUrl(String baseUrl) {
        // An empty string is stored as null, so loadDataWithBaseURL gets no base at all.
        this.baseUrl = baseUrl != null && !baseUrl.isEmpty() ? baseUrl : null;
    }

    public void load(String html, String mraidExtendedData, String[] nativeFeatures,
                     MRAIDNativeFeatureListener nativeListener, MraidAdViewListener viewListener) {
        this.nativeListener = nativeListener;
        this.viewListener = viewListener;
        // nativeFeatures must not be null. For example, {"sms","tel"} becomes ["sms","tel"], which
        // supports() searches with indexOf for an exact match.
        String features = new org.json.JSONArray(Arrays.asList(nativeFeatures)).toString();
        // Extended data is inserted unchanged as a JavaScript expression, with {} when none is
        // given.
        String bridge = String.format(BRIDGE, placementType, mraidExtendedData != null ? mraidExtendedData : "{}", features);
        // The bridge script comes first, so window.mraid exists before any creative script runs.
        webView.loadDataWithBaseURL(baseUrl, bridge + (html != null ? html : this.html), "text/html", "UTF-8", null);
    }

    /**
     * Shown: the page learns its sizes, in density-independent pixels, and that it is viewable.
     */
    public void show() {
        DisplayMetrics metrics = webView.getResources().getDisplayMetrics();
        // Pixels become density-independent units: 1080 px at density 3.0 is 360. maxSize uses the
        // laid-out frame, or the screen size while the frame has no size yet.
        int screenWidth = Math.round(metrics.widthPixels / metrics.density);
        int screenHeight = Math.round(metrics.heightPixels / metrics.density);
        int width = layout.getWidth() > 0 ? Math.round(layout.getWidth() / metrics.density) : screenWidth;
        int height = layout.getHeight() > 0 ? Math.round(layout.getHeight() / metrics.density) : screenHeight;
        fire("mraid.screenSize={width:" + screenWidth + ",height:" + screenHeight + "};mraid.maxSize={width:" + width
                + ",height:" + height + "};mraid.setViewable(true)");
        viewListener.onMraidShown(this);
    }

    private void fire(String script) {
        // Script runs by loading a javascript: URL, which runs it in the current page without
        // replacing it.
        webView.loadUrl("javascript:" + script);
    }

    public void fireShakeEvent() {
        fire("mraid.fireEvent('shake')");
    }

    public void fireTiltEvent(float x, float y, float z) {
        // Floats are appended in Java's text form, for example 0.5 or 1.0E-5, and JavaScript
        // parses both as numbers.
        fire("mraid.fireEvent('tiltChange'," + x + "," + y + "," + z + ")");
    }

    public void fireConnectionChangeEvent(String connectionType) {
        // The connection type is quoted as a JSON string, so any quotes in it stay inside the
        // script's string literal.
        fire("mraid.fireEvent('connectionChange'," + JSONObject.quote(connectionType) + ")");
    }

    public void fireLocationChangeEvent(double latitude, double longitude, float accuracy) {
        fire("mraid.fireEvent('locationChange'," + latitude + "," + longitude + "," + accuracy + ")");
    }

    public void fireHeadingChangeEvent(float heading) {
        fire("mraid.fireEvent('headingChange'," + heading + ")");
    }

    /**
     * A URL the page opens, by its scheme: a call, a message, a mail, an app's intent, else the browser.
     */
    private void open(String url) {
        // The scheme is everything before the first colon, in lower case: "TEL:123" gives tel. A
        // URL with no colon has an empty scheme and goes to the browser.
        String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        if (scheme.equals("tel")) {
            nativeListener.mraidNativeFeatureCallTel(url);
        } else if (scheme.equals("sms") || scheme.equals("smsto")) {
            nativeListener.mraidNativeFeatureSendSms(url);
        } else if (scheme.equals("mailto")) {
            nativeListener.mraidNativeFeatureSendMail(url);
        } else if (scheme.equals("intent")) {
            nativeListener.mraidNativeFeatureOpenIntent(url);
        } else {
            nativeListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    private void close() {
        // Closing only hides the ad: the page hears viewable false and state hidden, and the
        // listener decides what happens to the view.
        fire("mraid.setViewable(false);mraid.setState('hidden')");
        viewListener.onMraidHidden(this);
    }

    /**
     * The page's mraid calls, run on the main thread.
     */
    public class Bridge {

        /**
         * JavaScript calls arrive on a WebView background thread; posting moves listener and view
         * work to the main thread, in call order.
         */
        private void post(Runnable call) {
            main.post(call);
        }

        @JavascriptInterface
        public void open(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    MraidAdView.this.open(url);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            post(new Runnable() {
                @Override
                public void run() {
                    MraidAdView.this.close();
                }
            });
        }

        /**
         * The page draws its own close control: the SDK's is hidden.
         */
        @JavascriptInterface
        public void useCustomClose(final boolean custom) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Inline placements have no close button, so the call does nothing there.
                    if (close != null) {
                        close.setVisibility(custom ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void createCalendarEvent(final String eventJson) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The event arrives as the JSON text that the page's JSON.stringify produced.
                    nativeListener.mraidNativeFeatureCreateCalendarEvent(eventJson);
                }
            });
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeaturePlayVideo(url);
                }
            });
        }

        @JavascriptInterface
        public void playAudio(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeaturePlayAudio(url);
                }
            });
        }

        @JavascriptInterface
        public void storePicture(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeatureStorePicture(url);
                }
            });
        }

        @JavascriptInterface
        public void openCamera() {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeatureOpenCamera();
                }
            });
        }

        @JavascriptInterface
        public void setShakeProperties(final double interval, final double intensity) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Values pass through in the page's argument order, unchanged; no range checks
                    // are made here.
                    nativeListener.mraidNativeFeatureSetShakeProperties(interval, intensity);
                }
            });
        }

        @JavascriptInterface
        public void setTiltProperties(final double interval, final double gyro) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeatureSetTiltProperties(interval, gyro);
                }
            });
        }

        @JavascriptInterface
        public void setHeadingProperties(final double interval, final double filter) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeListener.mraidNativeFeatureSetHeadingProperties(interval, filter);
                }
            });
        }

        @JavascriptInterface
        public void setLocationProperties(final double filter, final double interval) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Here the order is filter first, then interval, unlike the other property
                    // setters.
                    nativeListener.mraidNativeFeatureSetLocationProperties(filter, interval);
                }
            });
        }
    }
}
