package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MraidTest {
    private Activity mActivity;
    private InterstitialView mView;
    private WebView mWebView;
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new InterstitialView(mActivity);
        mView.addInterstitialListener(new InterstitialView.Listener() {
            @Override
            public void onAdLoaded(AdView sender) { mHeard.add("loaded"); }

            @Override
            public void onAdFailed(AdView sender, ErrorCode reason) { mHeard.add("failed"); }

            @Override
            public void onAdClicked(AdView sender) { mHeard.add("clicked"); }

            @Override
            public void onAdClose(AdView sender) { mHeard.add("close"); }
        });
        mActivity.setContentView(mView);
        mWebView = mView.getWebView();
    }

    /** What the page does: it navigates to the url, and the view's own WebView client handles it. */
    private void navigate(String url) {
        // The client must claim every mraid URL by returning true, so the WebView itself does not
        // navigate.
        assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url));
    }

    private ShadowWebView page() {
        return shadowOf(mWebView);
    }

    private View closeButton() {
        // This relies on child order: child 1 of the view is the close button.
        return mView.getChildAt(1);
    }

    @Test
    public void closeIsHeardByTheListeners() {
        navigate("mraid://close");
        // Close only notifies the listeners; no other event comes with it.
        assertEquals(List.of("close"), mHeard);
    }

    @Test
    public void openStartsTheUrlAndRecordsARewardedOffer() {
        String offer = "http://localhost/offer?is_rewarded=1&rguid=guid-1&offer_id=offer-7";
        // Encoding the offer keeps its own query intact as the single url parameter; the view
        // decodes it, starts ACTION_VIEW with exactly that URL, reports a click and logs rguid and
        // offer_id.
        navigate("mraid://open?url=" + Uri.encode(offer));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(offer, started.getDataString());
        assertEquals(List.of("clicked"), mHeard);
        assertTrue(ShadowLog.getLogsForTag(AgLog.TAG).stream()
                .anyMatch(log -> log.msg.equals("Pending rewarded ad: rguid=guid-1 offer_id=offer-7")));
    }

    @Test
    public void expandGrowsTheWebView() {
        // The height starts at 50 so that the change to MATCH_PARENT can be seen, and a second of
        // idling lets the posted change finish.
        mWebView.getLayoutParams().height = 50;
        navigate("mraid://expand");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mWebView.getLayoutParams().height);
    }

    @Test
    public void useCustomCloseHidesAndShowsTheCloseButton() {
        // The parameter works as a boolean: "true" gives GONE and "false" gives VISIBLE.
        navigate("mraid://useCustomClose?useCustomClose=true");
        assertEquals(View.GONE, closeButton().getVisibility());
        navigate("mraid://useCustomClose?useCustomClose=false");
        assertEquals(View.VISIBLE, closeButton().getVisibility());
    }

    @Test
    public void thePageHearsItsPlacementMetricsAndReadyState() {
        // A new view is used because its first script sets the placement type, which mView's later
        // scripts have since replaced.
        assertTrue(shadowOf(new InterstitialView(mActivity).getWebView()).getLastEvaluatedJavascript()
                .contains(".setPlacementType(\"interstitial\")"));
        // Laying out to 320 by 480 makes the view report screen size and position, and both appear
        // in the last script.
        mView.layout(0, 0, 320, 480);
        assertTrue(page().getLastEvaluatedJavascript().contains(".setScreenSize("));
        assertTrue(page().getLastEvaluatedJavascript().contains(".setCurrentPosition("));
        // A finished page brings notifyReadyEvent and exactly one onAdLoaded.
        page().getWebViewClient().onPageFinished(mWebView, "file:///android_asset/");
        assertTrue(page().getLastEvaluatedJavascript().contains(".notifyReadyEvent()"));
        assertEquals(List.of("loaded"), mHeard);
    }

    @Test
    public void badCommandsAreReportedToThePage() {
        // A width that is not a number, a missing useCustomClose value and an unknown command are
        // each reported through notifyErrorEvent, which names the command.
        navigate("mraid://resize?width=wide&height=50&offsetX=0&offsetY=0");
        assertTrue(page().getLastEvaluatedJavascript().contains(".notifyErrorEvent("));
        navigate("mraid://useCustomClose");
        assertTrue(page().getLastEvaluatedJavascript().contains("\"useCustomClose\""));
        navigate("mraid://teleport");
        assertTrue(page().getLastEvaluatedJavascript().contains(".notifyErrorEvent(\"Unknown command\", \"teleport\")"));
    }

    @Test
    public void theCloseButtonFadesInAfterLoadingUnlessTheAdClosesItself() {
        // With the button hidden, after a page finishes it is still GONE at 1900 ms and VISIBLE by
        // 2100 ms, so it fades in between those times.
        mView.setCloseButtonShown(false);
        page().getWebViewClient().onPageFinished(mWebView, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, closeButton().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, closeButton().getVisibility());

        // Once the ad asks for a custom close, a later page finish keeps the button GONE, even
        // after 3 seconds.
        navigate("mraid://useCustomClose?useCustomClose=true");
        page().getWebViewClient().onPageFinished(mWebView, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, closeButton().getVisibility());
    }
}
