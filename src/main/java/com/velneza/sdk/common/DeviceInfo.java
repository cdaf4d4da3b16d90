/*
 * Maps each platform to its lower-case string and back; AdController sends UNKNOWN's string when
 * no platform is set.
 */
package com.velneza.sdk.common;

/**
 * The platform an ad is requested for. getType() is the string that the prefetch config and the ad
 * request use.
 */
public enum DeviceInfo {
    PHONE("phone"),
    TABLET("tablet"),
    UNKNOWN("unknown");

    private final String mType;

    DeviceInfo(String type) { mType = type; }

    public String getType() { return mType; }

    public static DeviceInfo fromJavascriptString(String type) {
        // Case is ignored, and any other string, null included, gives UNKNOWN.
        for (DeviceInfo device : values()) {
            if (device.mType.equalsIgnoreCase(type)) { return device; }
        }
        return UNKNOWN;
    }
}
