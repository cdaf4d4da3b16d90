/*
 * Sets up the SDK's three singletons, then asks AdManager for a phone interstitial of AD_UNIT.
 * When the ad arrives, its HTML is handed to InterstitialActivity, which this activity starts for
 * a result, and onActivityResult turns the returned code into a logged word. The with() calls must
 * come before getAd because the request AdController builds reads GlobalSettings for the server
 * address and, once it is set up, LocationManager for the device's location.
 */
package com.velneza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.AdManager;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.LocationManager;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.InterstitialActivity;

/**
 * An app's part in showing an interstitial: set up the SDK, get an ad from AdManager, show it with
 * InterstitialActivity and log the result that comes back.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    /** The unit that the SDK's assets/prefetch_config.json prefetches. */
    static final String AD_UNIT = "example_interstitial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSettings.with(this);
        LocationManager.with(this);
        // The second argument is a prefetch config stream, as AdManagerTest passes; here none is
        // given.
        AdManager.with(this, null);

        AdManager.getInstance().getAd(this, AdType.INTERSTITIAL, DeviceInfo.PHONE, AD_UNIT, false, new AdManager.Listener() {
            @Override
            public void onAdReady(AdController sender, String html, Boolean fromCache, long loadingTime) {
                Log.i(TAG, "Ad received in " + loadingTime + " ms (from cache: " + fromCache + ")");
                InterstitialActivity.show(ExampleActivity.this, html, DeviceInfo.PHONE, AD_UNIT, false, false);
                Log.i(TAG, "Interstitial started");
            }

            @Override
            public void onAdFailed(AdController sender, ErrorCode error) {
                Log.w(TAG, "No ad: " + error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests this activity starts are ignored.
        if (requestCode == InterstitialActivity.ACTIVITY_REQUEST_CODE) {
            // Any code other than the two InterstitialActivity constants, including the Activity
            // default when no result was set, is logged as canceled.
            String result = resultCode == InterstitialActivity.RESULT_CLICKED ? "clicked"
                    : resultCode == InterstitialActivity.RESULT_CLOSED ? "closed" : "canceled";
            Log.i(TAG, "Interstitial result: " + result);
        }
    }
}
