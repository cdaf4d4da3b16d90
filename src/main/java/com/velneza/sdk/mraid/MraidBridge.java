package com.velneza.sdk.mraid;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries MRAID between the ad's page and the SDK: the page navigates to mraid://COMMAND?parameters,
 * which reaches dispatchCommand, and the SDK calls the page's bridge object in JavaScript.
 */
public class MraidBridge {

    /**
     * Implemented by the WebView's host; the methods that throw MraidException let it refuse a
     * command, which dispatchCommand then reports to the page.
     */
    public interface MraidBridgeListener {
        void onPageLoaded();

        void onVisibilityChanged(boolean isVisible);

        void onClose();

        void onOpen(Uri uri);

        void onPlayVideo(URI uri);

        boolean onJsAlert(@NonNull String message, @NonNull JsResult result);

        boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage);

        void onResize(int width, int height, int offsetX, int offsetY) throws MraidException;

        void onExpand(Map<String, String> properties) throws MraidException;

        void onCollapse() throws MraidException;

        void onUseCustomClose(boolean useCustomClose);
    }

    /** The page's object that every call from the SDK goes to. */
    private static final String JS_BRIDGE = "window.mraidbridge";

    private final WebView mWebView;
    private final MraidBridgeListener mListener;

    public MraidBridge(WebView webView, MraidBridgeListener listener) {
        mWebView = webView;
        mListener = listener;
    }

    /**
     * Runs one command of the page. A failing, malformed or unknown command is logged and reported
     * to the page as an MRAID error; nothing is thrown to the caller.
     */
    public void dispatchCommand(Uri uri) {
        String command = uri.getHost();
        try {
            if ("close".equals(command)) {
                mListener.onClose();
            } else if ("open".equals(command)) {
                mListener.onOpen(Uri.parse(param(uri, "url")));
            } else if ("expand".equals(command)) {
                // Every query parameter is passed on as an unchecked string, so the listener
                // decides which it understands.
                Map<String, String> properties = new HashMap<String, String>();
                for (String name : uri.getQueryParameterNames()) {
                    properties.put(name, uri.getQueryParameter(name));
                }
                mListener.onExpand(properties);
            } else if ("resize".equals(command)) {
                // A missing parameter raises MraidException from param, and a non-integer one
                // raises NumberFormatException, which the catch below also handles; for example,
                // width=abc ends as an error event for "resize".
                mListener.onResize(Integer.parseInt(param(uri, "width")), Integer.parseInt(param(uri, "height")),
                        Integer.parseInt(param(uri, "offsetX")), Integer.parseInt(param(uri, "offsetY")));
            } else if ("useCustomClose".equals(command)) {
                String useCustomClose = param(uri, "useCustomClose");
                // Only the exact lower-case strings are accepted, because Boolean.parseBoolean
                // would turn any other value, such as "yes", into false.
                if (!"true".equals(useCustomClose) && !"false".equals(useCustomClose)) {
                    throw new MraidException("useCustomClose must be true or false");
                }
                mListener.onUseCustomClose(Boolean.parseBoolean(useCustomClose));
            } else if ("playVideo".equals(command)) {
                mListener.onPlayVideo(URI.create(param(uri, "uri")));
            } else {
                throw new MraidException("Unknown command");
            }
        } catch (MraidException | RuntimeException e) {
            AgLog.e("MRAID command " + command + " failed: " + e.getMessage());
            // Both strings go through JSONObject.quote, so the message and command are written as
            // JavaScript string literals with quotes and backslashes escaped.
            injectJavascript(JS_BRIDGE + ".notifyErrorEvent(" + JSONObject.quote(e.getMessage()) + ", "
                    + JSONObject.quote(command) + ");");
        }
    }

    private static String param(Uri uri, String name) throws MraidException {
        String value = uri.getQueryParameter(name);
        if (value == null) {
            throw new MraidException("Missing parameter " + name);
        }
        return value;
    }

    public void notifyPlacementType(AdType adType) {
        // Only MPU is reported as inline; every other type, UNKNOWN included, is reported as
        // interstitial.
        injectJavascript(JS_BRIDGE + ".setPlacementType(" + JSONObject.quote(adType == AdType.MPU ? "inline" : "interstitial") + ");");
    }

    public void notifyScreenMetrics(MraidScreenMetrics metrics) {
        Rect screen = metrics.getScreenRectDp();
        Rect max = metrics.getRootViewRectDp();
        // All values are in dp; the max size is the root view's size, and each position is
        // x,y,width,height.
        injectJavascript(JS_BRIDGE + ".setScreenSize(" + screen.width() + "," + screen.height() + ");"
                + JS_BRIDGE + ".setMaxSize(" + max.width() + "," + max.height() + ");"
                + JS_BRIDGE + ".setDefaultPosition(" + position(metrics.getDefaultAdRectDp()) + ");"
                + JS_BRIDGE + ".setCurrentPosition(" + position(metrics.getCurrentAdRectDp()) + ");");
    }

    /**
     * For example, Rect(10,20,110,70) gives "10,20,100,50", the argument order the page's position
     * setters take.
     */
    private static String position(Rect rect) {
        return rect.left + "," + rect.top + "," + rect.width() + "," + rect.height();
    }

    public void notifyPageReady() {
        injectJavascript(JS_BRIDGE + ".notifyReadyEvent();");
    }

    public void injectJavascript(String javascript) {
        // evaluateJavascript exists only from KitKat on; older WebViews run the script by loading
        // it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(javascript, null);
        } else {
            mWebView.loadUrl("javascript:" + javascript);
        }
    }
}
