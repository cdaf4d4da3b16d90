/*
 * AdController sends the lower-cased name as the asset parameter.
 */
package com.velneza.sdk.common;

/**
 * How the ad is placed, sent with each ad request.
 */
public enum AssetType {
    UNKNOWN,
    STICKY
}
