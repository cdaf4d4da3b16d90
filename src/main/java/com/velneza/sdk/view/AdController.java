/*
 * Loads ad HTML over HTTP for one ad configuration. loadAd builds the request URL on the calling
 * thread, runs the request on a shared thread pool and posts the outcome through report onto the
 * main looper, where the ready state and ad id are updated and the listener is called.
 * registerClick reuses the same URL builder plus the last ad id. Refreshing repeats loadAd from a
 * main-thread Handler until stopRefresh, expand or shutdown removes the pending callback.
 */
package com.velneza.sdk.view;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.AssetType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.LocationManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads ads of one type, asset type, platform, ad unit and rewarded flag from the ad server (its
 * address is GlobalSettings.adServerUrl()) off the main thread, and reports each to its listener on
 * the main thread. While refreshing is started, a new ad is loaded every REFRESH_INTERVAL_MS.
 */
public class AdController {

    public interface Listener {
        void onAdLoadingComplete(AdController sender, String html, long loadingTime);

        void onAdLoadingFailed(AdController sender, ErrorCode error);
    }

    /** How often a new ad is loaded while refreshing is started. */
    public static final long REFRESH_INTERVAL_MS = 30000;
    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;
    /** The response header in which the ad server names the ad, sent back with a click. */
    private static final String HEADER_AD_ID = "X-Ad-Id";
    /**
     * Shared by all controllers; a cached pool starts threads as needed, so loads and clicks do
     * not queue behind each other.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so results and refresh runs land on the main thread whichever
     * thread created the controller.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AdType mAdType;
    private final AssetType mAssetType;
    private DeviceInfo mPlatform;
    private String mAdUnit;
    private Boolean mRewarded;
    /**
     * Read once per result in report, so a listener cleared by shutdown before a result is posted
     * hears nothing.
     */
    private volatile Listener mListener;
    private Boolean mIsReady = false;
    /**
     * The X-Ad-Id header of the last successful load, sent with clicks; null before that or when
     * the server sends no such header.
     */
    private String mAdId;
    private boolean mRefreshing;

    /**
     * Each run loads one ad and schedules itself again, giving one load per REFRESH_INTERVAL_MS
     * until the callback is removed; startRefresh schedules the first run after a full interval,
     * not at once.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
            mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    AdController(@NonNull AdType adType, AssetType assetType, @Nullable DeviceInfo platform,
                 @Nullable String adUnit, Boolean rewarded) {
        mAdType = adType;
        mAssetType = assetType;
        mPlatform = platform;
        mAdUnit = adUnit;
        mRewarded = rewarded;
    }

    public void setListener(@Nullable Listener listener) { mListener = listener; }

    public void setAdUnitId(String adUnitId) { mAdUnit = adUnitId; }

    public void setPlatform(DeviceInfo platform) { mPlatform = platform; }

    public void setRewarded(Boolean rewarded) { mRewarded = rewarded; }

    /**
     * True once an ad has loaded.
     */
    public Boolean isReady() { return mIsReady; }

    /**
     * Asks the ad server for one ad. A server that can't be reached or answers an error status
     * gives NETWORK_ERROR; an answer with no ad (204 or an empty body) gives NO_FILL.
     */
    public void loadAd() {
        // The URL is built before the hand-off, so it uses the fields and settings as they are at
        // this call; later setter calls affect only later loads.
        final String url = requestUri("ad").build().toString();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                HttpURLConnection connection = null;
                try {
                    connection = open(url);
                    // Dividing by 100 keeps the status class, so 200 to 299 pass, while 404 or 503
                    // give 4 or 5 and report NETWORK_ERROR; the early return still runs the
                    // finally block.
                    if (connection.getResponseCode() / 100 != 2) {
                        AgLog.w("Ad server answered " + connection.getResponseCode());
                        report(null, null, 0, ErrorCode.NETWORK_ERROR);
                        return;
                    }
                    String html = read(connection);
                    // A body of only whitespace also counts as no fill.
                    if (html.trim().isEmpty()) {
                        report(null, null, 0, ErrorCode.NO_FILL);
                    } else {
                        // The loading time runs from just before the connection opens until the
                        // body is read, so it includes connecting; failures report 0.
                        report(html, connection.getHeaderField(HEADER_AD_ID), System.currentTimeMillis() - start, null);
                    }
                } catch (IOException e) {
                    AgLog.w("Ad server could not be reached: " + e.getMessage());
                    report(null, null, 0, ErrorCode.NETWORK_ERROR);
                } finally {
                    if (connection != null) { connection.disconnect(); }
                }
            }
        });
    }

    /**
     * Runs on the main thread. A success marks the controller ready and stores the ad id even when
     * no listener is set, and exactly one of html and error is non-null.
     */
    private void report(final String html, final String adId, final long loadingTime, final ErrorCode error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    mIsReady = true;
                    mAdId = adId;
                }
                Listener listener = mListener;
                if (listener == null) { return; }
                if (error == null) {
                    listener.onAdLoadingComplete(AdController.this, html, loadingTime);
                } else {
                    listener.onAdLoadingFailed(AdController.this, error);
                }
            }
        });
    }

    /**
     * Reports a click on the current ad to the ad server. A failure is only logged.
     */
    public void registerClick() {
        Uri.Builder builder = requestUri("click");
        // Without a loaded ad id, the click goes out with no ad_id parameter.
        if (mAdId != null) { builder.appendQueryParameter("ad_id", mAdId); }
        final String url = builder.build().toString();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open(url);
                    AgLog.d("Click registered, ad server answered " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    AgLog.w("Failed to register click: " + e.getMessage());
                }
            }
        });
    }

    public void startRefresh() {
        // The flag keeps repeated calls from scheduling the runnable more than once.
        if (!mRefreshing) {
            mRefreshing = true;
            mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        // This cancels only the next scheduled load; a request already running on the pool still
        // reports its result.
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    public void forceRefresh() {
        loadAd();
    }

    /**
     * An expanded ad is not swapped under the user, so refreshing stops.
     */
    public void expand(Map<String, String> properties) {
        stopRefresh();
    }

    /**
     * Stops refreshing and drops the listener, so no result reaches a destroyed view.
     */
    public void shutdown() {
        stopRefresh();
        mListener = null;
    }

    /**
     * The request with the ad's type, asset type, platform, unit and rewarded flag, the forced
     * country codes and the device's location, for ad targeting.
     */
    private Uri.Builder requestUri(String path) {
        GlobalSettings settings = GlobalSettings.getInstance();
        // The parameters are the type string, the lower-case asset name, the platform (UNKNOWN
        // when null) and rewarded as 1 or 0, with null as 0. For example, INTERSTITIAL, UNKNOWN,
        // PHONE, unit u1, not rewarded becomes
        // <server>/ad?type=interstitial&asset=unknown&platform=phone&rewarded=0&unit=u1.
        Uri.Builder builder = Uri.parse(settings.adServerUrl()).buildUpon()
                .appendPath(path)
                .appendQueryParameter("type", mAdType.getType())
                .appendQueryParameter("asset", mAssetType.name().toLowerCase(Locale.US))
                .appendQueryParameter("platform", (mPlatform != null ? mPlatform : DeviceInfo.UNKNOWN).getType())
                .appendQueryParameter("rewarded", Boolean.TRUE.equals(mRewarded) ? "1" : "0");
        if (mAdUnit != null) { builder.appendQueryParameter("unit", mAdUnit); }
        // An empty setting sends no country_codes; otherwise the string, such as DE,AT, is sent as
        // it stands.
        if (!settings.forcedCountryCodes().isEmpty()) {
            builder.appendQueryParameter("country_codes", settings.forcedCountryCodes());
        }
        Location location = null;
        // getInstance throws IllegalStateException until LocationManager.with has run, as
        // UtilsTest shows; that case and a null location both leave lat and lon out.
        try {
            location = LocationManager.getInstance().getLastLocation();
        } catch (IllegalStateException notSetUp) {
            // the app did not set up LocationManager: no location is sent
        }
        if (location != null) {
            builder.appendQueryParameter("lat", Double.toString(location.getLatitude()))
                    .appendQueryParameter("lon", Double.toString(location.getLongitude()));
        }
        return builder;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder html = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[4096];
            // Reads 4096-char chunks until the end of the stream; the reader is closed even when a
            // read fails.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                html.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return html.toString();
    }
}
