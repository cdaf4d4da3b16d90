/*
 * Describes one entry of the prefetch config's "units" array: ad type, device, ad unit and
 * rewarded flag, all passed unchanged into AdManager's loads and cache key. fromJsonObject
 * requires "type" and fills absent keys with defaults: an object holding only "type" and
 * "rewarded": true gives DeviceInfo.UNKNOWN, a null ad unit and rewarded true. The default device
 * is UNKNOWN, not null, so getAd finds a prefetched entry only when it passes that same device
 * value.
 */
package com.velneza.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchConfigUnit {
    private AdType mAdType;
    private DeviceInfo mDeviceInfo;
    private String mAdUnit;
    private Boolean mIsRewarded;

    public PrefetchConfigUnit(@NonNull AdType adType, @Nullable DeviceInfo deviceInfo, @Nullable String adUnit, Boolean isRewarded) {
        mAdType = adType;
        mDeviceInfo = deviceInfo;
        mAdUnit = adUnit;
        mIsRewarded = isRewarded;
    }

    public AdType getAdType() { return mAdType; }
    public DeviceInfo getDeviceInfo() { return mDeviceInfo; }
    public String getAdUnit() { return mAdUnit; }
    public Boolean getIsRewarded() { return mIsRewarded; }

    @NonNull
    public static PrefetchConfigUnit fromJsonObject(@NonNull JSONObject jobj) throws JSONException {

        // getString throws JSONException when "type" is missing, and parseConfig then skips the
        // unit.
        AdType adType = AdType.fromJavascriptString(jobj.getString("type"));

        DeviceInfo deviceInfo = jobj.has("device_info") ?
                DeviceInfo.fromJavascriptString(jobj.getString("device_info")) : DeviceInfo.UNKNOWN;

        String adUnit = jobj.has("ad_unit") ? jobj.getString("ad_unit") : null;
        // A missing key means false; a value that cannot be read as a boolean throws
        // JSONException.
        Boolean rewarded = jobj.has("rewarded") && jobj.getBoolean("rewarded");

        return new PrefetchConfigUnit(adType, deviceInfo, adUnit, rewarded);
    }

    @Override
    public String toString() {
        // The public constructor accepts a null device info and rewarded flag; they print as null.
        return "PrefetchConfigUnit(adType=" + mAdType.getType() + ", deviceInfo=" + (mDeviceInfo != null ? mDeviceInfo.getType() : null) + ", adUnit=" + mAdUnit + ", rewarded=" + mIsRewarded + ")";
    }
}
