/*
 * Maps each ad kind to the lower-case string used in requests and configs, and back.
 */
package com.velneza.sdk.common;

/**
 * The kind of ad that is requested, cached and shown. getType() is the string that the prefetch
 * config and the ad's page use.
 */
public enum AdType {
    MPU("mpu"),
    INTERSTITIAL("interstitial"),
    UNKNOWN("unknown");

    private final String mType;

    AdType(String type) { mType = type; }

    public String getType() { return mType; }

    /**
     * An unknown string gives UNKNOWN, so a bad prefetch config never crashes the app.
     */
    public static AdType fromJavascriptString(String type) {
        // Case is ignored, so "MPU" and "mpu" both give MPU; null matches nothing and gives
        // UNKNOWN.
        for (AdType adType : values()) {
            if (adType.mType.equalsIgnoreCase(type)) { return adType; }
        }
        return UNKNOWN;
    }
}
