/*
 * Robolectric tests of InterstitialView against a local AdServer that is started fresh for each
 * test and stopped after it. createView() builds the view, optionally from XML attributes, sets
 * its unit and a listener that appends event names to mHeard, and makes it the activity's content.
 * Tests then call loadAd() and poll mHeard or the server's request log, because the requests
 * finish off the main thread. The tests cover request parameters, manual and automatic refresh and
 * what stops it, click reporting on touch, and the XML attributes.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velneza.sdk.R;
import com.velneza.sdk.TestSupport;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialViewTest {
    private AdServer mServer;
    private Activity mActivity;
    /**
     * This keeps events in arrival order, such as "loaded" or "failed " plus the error code, so
     * tests can wait on them and count duplicates.
     */
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test makes requests.get(0) the first request of that test.
        mServer = TestSupport.startAdServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * attrs may be null; the page-load callbacks are switched on before the unit is set and an ad
     * is loaded.
     */
    private InterstitialView createView(AttributeSet attrs, String unit) {
        InterstitialView view = new InterstitialView(mActivity, attrs);
        shadowOf(view.getWebView()).performSuccessfulPageLoadClientCallbacks(); // pages finish, as on a device
        view.setAdUnitId(unit);
        view.addInterstitialListener(new InterstitialView.Listener() {
            @Override
            public void onAdLoaded(AdView sender) { mHeard.add("loaded"); }

            @Override
            public void onAdFailed(AdView sender, ErrorCode reason) { mHeard.add("failed " + reason); }

            @Override
            public void onAdClicked(AdView sender) { mHeard.add("clicked"); }

            @Override
            public void onAdClose(AdView sender) { mHeard.add("close"); }
        });
        // Attaching the view to the activity puts it in a window, as it would be on a device.
        mActivity.setContentView(view);
        return view;
    }

    private static String shownHtml(AdView view) {
        // This is the last HTML given to loadDataWithBaseURL, that is, the ad now shown.
        return shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadAdShowsTheAdThatTheServerChoseForTheView() throws Exception {
        TestSupport.setPreference("country_codes", "DE");
        // Latitude 48.2 is set as GPS's last known location so that it reaches the ad request as
        // lat=48.2.
        Location known = new Location(android.location.LocationManager.GPS_PROVIDER);
        known.setLatitude(48.2);
        shadowOf((android.location.LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, known);
        LocationManager.with(mActivity);
        // Idling runs whatever LocationManager.with() posted to the main looper, so the location
        // is known before loadAd().
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialView view = createView(null, "load1");
        view.setPlatform(DeviceInfo.TABLET);
        view.setRewarded(true);
        view.loadAd();
        TestSupport.waitFor(() -> mHeard.contains("loaded"));
        // Idling after "loaded" flushes any further posted callbacks, so a second onAdLoaded would
        // show up as a count of 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(mHeard, "loaded"));

        assertTrue(view.isReady());
        assertTrue(shownHtml(view).contains("unit: load1, platform: tablet, rewarded: 1"));
        String request = mServer.requests.get(0);
        for (String param : new String[] {"unit=load1", "platform=tablet", "rewarded=1", "country_codes=DE", "lat=48.2"}) {
            assertTrue(request, request.contains(param));
        }
    }

    @Test
    public void refreshPutsNewAdsIntoTheViewUntilStopped() throws Exception {
        InterstitialView view = createView(null, "refresh1");
        view.loadAd();
        TestSupport.waitFor(() -> mHeard.contains("loaded"));
        String first = shownHtml(view);
        // The server numbers its ads in the page heading, so every new ad differs from the one
        // before it.
        view.refresh();
        TestSupport.waitFor(() -> !shownHtml(view).equals(first));

        view.setAutoRefreshEnabled(true);
        String second = shownHtml(view);
        // Advancing the main looper by one interval fires the auto-refresh, and the fetch then
        // finishes asynchronously, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdController.REFRESH_INTERVAL_MS));
        TestSupport.waitFor(() -> !shownHtml(view).equals(second));

        view.setAutoRefreshEnabled(false);
        assertNoRefresh(view);
        // Auto-refresh is enabled again before each stopper, to show that a screen-off broadcast
        // and destroy() each stop it even while it is enabled.
        view.setAutoRefreshEnabled(true);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNoRefresh(view);
        view.setAutoRefreshEnabled(true);
        view.destroy();
        assertNoRefresh(view);
    }

    /**
     * Advances one interval, sleeps 300 ms of real time so that any background request could
     * finish, and idles again to run its posted result; then the same page must still be shown.
     */
    private void assertNoRefresh(AdView view) throws Exception {
        String shown = shownHtml(view);
        int requests = mServer.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdController.REFRESH_INTERVAL_MS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, shownHtml(view));
        assertTrue(mServer.requests.size() <= requests + 1); // at most AdManager's prefetch after loadAd
    }

    @Test
    public void aTouchRegistersAClick() throws Exception {
        InterstitialView view = createView(null, "click1");
        view.loadAd();
        TestSupport.waitFor(() -> mHeard.contains("loaded"));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to count as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Polled because the click report goes to /click asynchronously, carrying the unit and an
        // ad_id.
        TestSupport.waitFor(() -> mServer.requests.stream().anyMatch(r -> r.startsWith("/click?") && r.contains("unit=click1&ad_id=")));
    }

    @Test
    public void xmlAttributesMakeTheViewRewardedAndDebuggable() throws Exception {
        // The log is cleared so that only this test's lines are searched.
        ShadowLog.clear();
        // The attributes are given as XML strings; rewarded shows as rewarded=1 in the request,
        // and debug shows as a log line.
        InterstitialView view = createView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rewarded, "true").addAttribute(R.attr.debug, "true").build(), "xml1");
        view.loadAd();
        TestSupport.waitFor(() -> mHeard.contains("loaded"));
        assertTrue(mServer.requests.get(0), mServer.requests.get(0).contains("rewarded=1"));
        assertTrue(ShadowLog.getLogsForTag(AgLog.TAG).stream().anyMatch(log -> log.msg.equals("Enabling WebView debug")));
    }
}
