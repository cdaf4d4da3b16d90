/*
 * Drives ExampleActivity end to end in a JVM test. It runs the main looper until the activity has
 * started the interstitial for a result, then builds that InterstitialActivity from the same
 * intent. Finally it presses the close button and feeds the interstitial's result code back, so
 * the example's result log runs.
 */
package com.velneza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.velneza.sdk.view.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example under Robolectric (Android's host here) against the ad server that the SDK's
 * ad_server_url setting names, by default the stand-in on this machine (see README): starts
 * ExampleActivity, shows the interstitial it starts, taps its close button and hands the result
 * back, printing what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowActivity app = shadowOf(Robolectric.buildActivity(ExampleActivity.class).setup().get());
        // The ad comes from a real HTTP request on a background thread and is delivered on the
        // main looper, so the loop keeps idling that looper for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (app.peekNextStartedActivityForResult() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No interstitial was started: is the ad server stand-in running?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult started = app.getNextStartedActivityForResult();
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, started.intent).setup().get();

        // Finds the close button by position: the content view's first child, then its first
        // child, then that view's second child; a change in layout order breaks this.
        ViewGroup frame = (ViewGroup) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) frame.getChildAt(0)).getChildAt(1).performClick(); // the close button
        app.receiveResult(started.intent, shadowOf(interstitial).getResultCode(), null);
    }
}
