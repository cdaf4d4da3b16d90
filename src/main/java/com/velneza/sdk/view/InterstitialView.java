/*
 * Builds a full-screen interstitial on AdView with the interstitial ad type and the sticky asset
 * type, and turns its close button on at construction. The rewarded flag comes from the layout
 * attribute only when the view is inflated from XML. A view built in code starts non-rewarded.
 * HTML content goes straight into the underlying web view.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AssetType;

public class InterstitialView extends AdView {

    public InterstitialView(Context context) {
        this(context, null);
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        // A null attrs means the view was built in code, so rewarded is false and no styled
        // attributes are read.
        super(context, attrs, AdType.INTERSTITIAL, AssetType.STICKY, attrs != null && isRewarded(context, attrs));
        setCloseButtonShown(true);
    }

    private static boolean isRewarded(Context context, AttributeSet attrs) {
        // Reads the rewarded flag from the BannerView styleable, defaulting to false when the
        // attribute is absent.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0);
        try {
            return array.getBoolean(R.styleable.BannerView_rewarded, false);
        } finally {
            // Recycling in finally releases the TypedArray even if getBoolean throws.
            array.recycle();
        }
    }

    /**
     * Register listener to specified interstitial view
     * @param listener the object to be notified about view lifecycle
     */
    public void addInterstitialListener(Listener listener) {
        addAdListener(listener);
    }

    /**
     * Unregister listener from interstitial view
     * @param listener listener to unregister
     */
    @SuppressWarnings("unused")
    public void removeInterstitialListener(Listener listener) {
        removeAdListener(listener);
    }

    public void setContent(String html) {
        // Relative asset paths in the HTML resolve against the app's assets folder. A null history
        // URL is passed.
        getWebView().loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    public static interface Listener extends AdView.Listener {
    }
}
