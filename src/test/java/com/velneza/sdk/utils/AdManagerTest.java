/*
 * Tests AdManager against a local AdServer that is started fresh for each test. The tests cover
 * prefetching from a JSON config, bad configs, the disable_prefetching preference, serving and
 * refilling the cache through getAd, and the error codes for empty, failing and unreachable
 * servers. AdManager is a shared singleton, so each test uses distinct ad units to keep ads cached
 * by other tests out of its checks.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velneza.sdk.TestSupport;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AdManager mAdManager = AdManager.getInstance();
    private AdServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startAdServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Wraps JSON as the stream AdManager.with reads a prefetch config from.
     */
    private static InputStream config(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /** What a listener heard: [controller, html, fromCache] or [controller, error]. */
    private List<Object> getAd(AdType type, String unit) throws Exception {
        List<Object> heard = requestAd(type, unit);
        // heard is filled on the main thread, so it only becomes non-empty while waitFor idles the
        // looper.
        TestSupport.waitFor(() -> !heard.isEmpty());
        return heard;
    }

    /** Asks for an ad without running the main looper, so no load completes meanwhile. */
    private List<Object> requestAd(AdType type, String unit) {
        List<Object> heard = new ArrayList<>();
        mAdManager.getAd(mContext, type, DeviceInfo.PHONE, unit, false, new AdManager.Listener() {
            @Override
            public void onAdReady(AdController sender, String html, Boolean fromCache, long loadingTime) {
                heard.add(sender);
                heard.add(html);
                heard.add(fromCache);
            }

            @Override
            public void onAdFailed(AdController sender, ErrorCode error) {
                heard.add(sender);
                heard.add(error);
            }
        });
        return heard;
    }

    @Test
    public void prefetchCachesEachUnit() throws Exception {
        AdManager.with(mContext, config("{\"units\":[{\"type\":\"interstitial\",\"ad_unit\":\"pf1\"},"
                + "{\"type\":\"mpu\",\"device_info\":\"tablet\",\"ad_unit\":\"pf2\",\"rewarded\":true}]}"));
        // A unit without device_info is expected under DeviceInfo.UNKNOWN, and the rewarded unit
        // only under rewarded true.
        TestSupport.waitFor(() -> mAdManager.isPrefetched(AdType.INTERSTITIAL, DeviceInfo.UNKNOWN, "pf1", false)
                && mAdManager.isPrefetched(AdType.MPU, DeviceInfo.TABLET, "pf2", true));
    }

    @Test
    public void badConfigsLeaveTheAppRunningAndGoodUnitsCached() throws Exception {
        AdManager.with(mContext, config("{not json"));
        AdManager.with(mContext, config("{\"pages\":[]}"));
        // Invalid JSON, a config without units and a typeless unit are expected to be skipped,
        // while the valid unit next to the typeless one is still prefetched.
        AdManager.with(mContext, config("{\"units\":[{\"ad_unit\":\"no type\"},{\"type\":\"interstitial\",\"ad_unit\":\"bad1\"}]}"));
        TestSupport.waitFor(() -> mAdManager.isPrefetched(AdType.INTERSTITIAL, DeviceInfo.UNKNOWN, "bad1", false));
        // Exactly one request reached the server: only bad1 was loaded.
        assertEquals(1, mServer.requests.size());
    }

    @Test
    public void nothingIsCachedWhenPrefetchingIsDisabled() throws Exception {
        TestSupport.setPreference("disable_prefetching", true);
        AdManager.with(mContext, config("{\"units\":[{\"type\":\"interstitial\",\"device_info\":\"phone\",\"ad_unit\":\"off1\"}]}"));
        // get(2) is fromCache; with prefetching off, the ad comes fresh and nothing is cached
        // afterwards.
        assertEquals(false, getAd(AdType.INTERSTITIAL, "off1").get(2));
        assertNull(mAdManager.getCachedAd(AdType.INTERSTITIAL, DeviceInfo.PHONE, "off1", false));
    }

    @Test
    public void getAdServesTheCacheAndFillsItAgain() throws Exception {
        List<Object> fresh = getAd(AdType.INTERSTITIAL, "get1");
        assertEquals(false, fresh.get(2));
        // The test server's ad body names the requested unit, which shows the unit reached the
        // request.
        assertTrue(((String) fresh.get(1)).contains("unit: get1"));
        // a delivered ad is not served again, neither right after a miss nor before the refill lands
        assertNotSame(fresh.get(0), getAd(AdType.INTERSTITIAL, "get1").get(0));
        TestSupport.waitFor(() -> mAdManager.getCachedAd(AdType.INTERSTITIAL, DeviceInfo.PHONE, "get1", false) != null);

        AdController cachedController = mAdManager.getCachedAd(AdType.INTERSTITIAL, DeviceInfo.PHONE, "get1", false).controller;
        // requestAd does not run the looper, so the cached controller is taken before any refill
        // lands, and the next getAd must get a different controller.
        List<Object> cached = requestAd(AdType.INTERSTITIAL, "get1");
        List<Object> next = getAd(AdType.INTERSTITIAL, "get1");
        assertSame(cachedController, cached.get(0));
        assertEquals(true, cached.get(2));
        assertNotSame(cachedController, next.get(0));
        // Serving from the cache is again expected to start a refill.
        TestSupport.waitFor(() -> mAdManager.getCachedAd(AdType.INTERSTITIAL, DeviceInfo.PHONE, "get1", false) != null);
    }

    @Test
    public void getAdReportsWhyNoAdCame() throws Exception {
        // The test server is expected to send no ad for the unknown type, hence NO_FILL.
        assertEquals(ErrorCode.NO_FILL, getAd(AdType.UNKNOWN, "none").get(1));
        // A path the server does not serve gives a non-2xx status, and a stopped server gives a
        // connection failure; both count as NETWORK_ERROR.
        TestSupport.setPreference("ad_server_url", "http://localhost:" + mServer.getPort() + "/missing");
        assertEquals(ErrorCode.NETWORK_ERROR, getAd(AdType.INTERSTITIAL, "status").get(1));
        mServer.stop();
        TestSupport.setPreference("ad_server_url", "http://localhost:" + mServer.getPort());
        assertEquals(ErrorCode.NETWORK_ERROR, getAd(AdType.INTERSTITIAL, "down").get(1));
    }
}
