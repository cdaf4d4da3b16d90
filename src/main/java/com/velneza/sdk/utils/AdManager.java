/*
 * Keeps a one-ad-per-key cache of preloaded ads and serves ad requests from it, refilling each key
 * after it is served. with reads a JSON config, parseConfig turns its "units" into
 * PrefetchConfigUnit entries, and prefetchAds starts one load per entry through prefetchAd, whose
 * completion callback stores the result via cacheAd. getAd removes the entry for its key, delivers
 * it or loads one in real time, and then starts another background load for the same key.
 * GlobalSettings.with must have run before any background load completes or isPrefetched is
 * called, since both read the prefetching preference through it.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.AssetType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.AdControllerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefetches the ad units listed in prefetch_config.json (read from the application assets unless
 * another stream is given) and caches loaded ads per ad type, device, ad unit and rewarded flag.
 *
 * Prefetching can be disabled with the "disable_prefetching" preference or by setting the
 * "units" element to an empty array ([]). Ads are then loaded only when they are requested.
 */
public class AdManager {

    /**
     * Asset name opened by loadConfig when with is given a null stream.
     */
    public static final String PREFETCH_CONFIG_JSON = "prefetch_config.json";
    /**
     * Created eagerly when the class loads; with and getInstance both work on this one instance.
     */
    private static final AdManager mInstance = new AdManager();
    /**
     * Holds at most one ad per cache key. A ConcurrentHashMap lets load callbacks put entries
     * while getAd removes them without extra locking.
     */
    private Map<String, AdManagerUnit> mCachedAds = new ConcurrentHashMap<String, AdManagerUnit>();

    AdManager() {}

    /**
     * A null stream means the bundled asset is read. loadConfig closes whichever stream is used,
     * so the caller must not reuse the one it passes.
     */
    public static void with(Context context, InputStream prefetchConfig) {
        mInstance.prefetchAds(context, prefetchConfig);
    }

    public static AdManager getInstance() {
        return mInstance;
    }

    /********************************************************************************
     * Caching of ads, and synchronized access to map with cached ads
     ********************************************************************************/

    public interface Listener {
        /**
         * fromCache is true only when getAd hands out a stored entry. loadingTime is the value
         * reported when the ad was loaded, so a cached ad reports its original load time, not the
         * wait of the current call.
         */
        void onAdReady(@NonNull AdController sender, @NonNull String html, Boolean fromCache, long loadingTime);
        void onAdFailed(@NonNull AdController sender, ErrorCode error);
    }

    /**
     * One cached load result, keeping the controller that produced the html together with it.
     */
    class AdManagerUnit {
        final String html;
        final AdController controller;
        final long loadingTime;

        AdManagerUnit(String html, AdController controller, long loadingTime) {
            this.html = html;
            this.controller = controller;
            this.loadingTime = loadingTime;
        }
    }

    /**
     * Joins the four parts with dashes: a null device, a null ad unit and rewarded true give
     * "<type>-any_device-null-1". DeviceInfo.UNKNOWN prints through its own toString, so it never
     * shares a key with a null device. rewarded is unboxed here and must not be null.
     */
    private String cacheKey(@NonNull AdType adType, @Nullable DeviceInfo device, @Nullable String adUnit, Boolean rewarded) {
        return String.format("%s-%s-%s-%d", adType.toString(), device != null ? device.toString() : "any_device", adUnit, rewarded ? 1 : 0);
    }

    private void cacheAd(@NonNull AdType adType, @Nullable DeviceInfo device, @Nullable String adUnit,
                         Boolean rewarded, @NonNull String html, @NonNull AdController controller, long loadingTime) {
        // do not save ad in cache if prefetching is disabled
        if (GlobalSettings.getInstance().isPrefetchingDisabled()) { return; }

        AgLog.d("Cached ad: " + cacheKey(adType, device, adUnit, rewarded));
        // A key keeps its last loaded ad until getAd hands it out or the next load for that key
        // overwrites it.
        mCachedAds.put(cacheKey(adType, device, adUnit, rewarded), new AdManagerUnit(html, controller, loadingTime));
    }

    /**
     * Looks up without removing, so the entry stays available to getAd. Returns null when the key
     * is absent.
     */
    public AdManagerUnit getCachedAd(@NonNull AdType adType, @Nullable DeviceInfo device, @Nullable String adUnit, Boolean rewarded) {
        String cacheKey = cacheKey(adType, device, adUnit, rewarded);
        return mCachedAds.get(cacheKey);
    }

    /**
     * Returns true whenever prefetching is disabled, even though the cache then stays empty;
     * otherwise true only while an entry for the key is stored.
     */
    public Boolean isPrefetched(@NonNull AdType adType, @Nullable DeviceInfo device, @Nullable String adUnit, Boolean rewarded) {
        if (GlobalSettings.getInstance().isPrefetchingDisabled()) { return true; }
        String cacheKey = cacheKey(adType, device, adUnit, rewarded);
        return mCachedAds.containsKey(cacheKey);
    }

    /**
     * Creates a fresh controller on each call and starts its load. With a listener the result goes
     * only to the listener; with null a successful ad is cached and a failure is dropped.
     */
    private void prefetchAd(@NonNull Context context, @NonNull AdType adType, @Nullable DeviceInfo device, @Nullable String adUnit, Boolean rewarded, @Nullable Listener listener) {
        final AdController controller = AdControllerFactory.getInstance().createController(adType, AssetType.UNKNOWN, device, adUnit, context, rewarded);
        controller.setListener(new AdController.Listener() {
            @Override
            public void onAdLoadingComplete(AdController sender, String html, long loadingTime) {
                // An ad handed to a listener is not cached too, so it is not delivered twice.
                if (listener != null) { listener.onAdReady(sender, html, false, loadingTime); }
                else { cacheAd(adType, device, adUnit, rewarded, html, controller, loadingTime); }
            }

            @Override
            public void onAdLoadingFailed(AdController sender, ErrorCode error) {
                // With no listener, a failed background load leaves the key empty, and the next
                // getAd for it loads in real time.
                if (listener != null) { listener.onAdFailed(sender, error); }
            }
        });
        controller.loadAd();
    }

    private void prefetchAds(Context context, InputStream prefetchConfig) {

        // load prefetch configuration JSON file
        JSONObject jobj = loadConfig(context, prefetchConfig);
        // Null covers both an unreadable stream and invalid JSON; loadConfig has already logged
        // which one.
        if (jobj == null) {
            AgLog.i("Could not load prefetch config file. No prefetching will be done");
            return;
        }

        // parse prefetch configuration file
        Collection<PrefetchConfigUnit> units = parseConfig(jobj);
        // Null only when "units" is absent or not an array. An empty array gives an empty list,
        // and no loads are started.
        if (units == null) {
            AgLog.i("Failed to parse prefetch config file. No prefetching will be done");
            return;
        }

        // prefetch each unit from configuration
        for(PrefetchConfigUnit unit : units) {
            AgLog.d("Prefetching ad unit: " + unit.toString());
            // The null listener sends each result to the cache.
            prefetchAd(context, unit.getAdType(), unit.getDeviceInfo(), unit.getAdUnit(), unit.getIsRewarded(), null);
        }
    }

    public void getAd(final Context context, @NonNull final AdType adType, @Nullable final DeviceInfo device, @Nullable final String adUnit, final Boolean rewarded, @NonNull final Listener listener) {
        // Lookup and removal happen in one atomic step, so two concurrent calls for the same key
        // cannot both receive the same entry.
        final AdManagerUnit ad = mCachedAds.remove(cacheKey(adType, device, adUnit, rewarded));
        if (ad == null) {
            // ad has not been found in cache, load an ad and prefetch for subsequent times
            prefetchAd(context, adType, device, adUnit, rewarded, new Listener() {
                @Override
                public void onAdReady(@NonNull AdController controller, @NonNull String html, Boolean fromCache, long loadingTime) {
                    AgLog.d("Returning real time ad: " + cacheKey(adType, device, adUnit, rewarded));
                    listener.onAdReady(controller, html, false, loadingTime);

                    // A refill is started only after a successful real-time load; after a failure
                    // below the key stays empty.
                    prefetchAd(context, adType, device, adUnit, rewarded, null);
                }

                @Override
                public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
                    listener.onAdFailed(controller, errorCode);
                }
            });
        } else {
            AgLog.d("Returning cached ad: " + cacheKey(adType, device, adUnit, rewarded));
            // The entry is taken out of the cache, so no later call gets this controller and html
            // again. The load below fills the key anew.
            listener.onAdReady(ad.controller, ad.html, true, ad.loadingTime);

            // prefetch again
            prefetchAd(context, adType, device, adUnit, rewarded, null);
        }
    }

    @Nullable
    private JSONObject loadConfig(Context context, InputStream inputStream) {
        try {
            // A null stream falls back to the bundled asset; a failure to open it ends in the
            // IOException branch.
            if (inputStream == null) {
                inputStream = context.getResources().getAssets().open(PREFETCH_CONFIG_JSON);
            }

            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader streamReader = new BufferedReader(in);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                // Line breaks are dropped; JSON only treats them as whitespace between tokens.
                responseStrBuilder.append(inputStr);
            }

            return new JSONObject(responseStrBuilder.toString());
        } catch (IOException e) {
            AgLog.e("Failed to read prefetch configuration file: " + e.getMessage());
            return null;
        } catch (JSONException e) {
            AgLog.e("Invalid prefetch config file: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, closing the stream whether it was passed in or opened here.
            try {
                if (inputStream != null) { inputStream.close(); }
            } catch (IOException ignore) {}
        }
    }

    @Nullable
    private Collection<PrefetchConfigUnit> parseConfig(@NonNull JSONObject jobj) {
        JSONArray jsonUnits;
        try {
            // getJSONArray throws when "units" is missing or not an array, which stops all
            // prefetching.
            jsonUnits = jobj.getJSONArray("units");
        } catch (JSONException e) {
            AgLog.e("No units array in prefetch config file");
            return null;
        }

        Collection<PrefetchConfigUnit> rv = new ArrayList<PrefetchConfigUnit>(jsonUnits.length());

        // Entries that are not objects or that fromJsonObject rejects are logged and skipped, and
        // the rest are still returned. jsonUnit is still null in the log when the entry is not an
        // object.
        for(int i=0; i<jsonUnits.length(); i++) {
            JSONObject jsonUnit = null;
            try {
                jsonUnit = jsonUnits.getJSONObject(i);
                rv.add(PrefetchConfigUnit.fromJsonObject(jsonUnit));
            } catch (JSONException e) {
                AgLog.w("Invalid prefetch config unit: " + jsonUnit + " (" + e.getMessage() + ")");
            }
        }

        return rv;
    }
}
