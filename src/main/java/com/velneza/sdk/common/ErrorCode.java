package com.velneza.sdk.common;

/**
 * Why an ad load failed.
 */
public enum ErrorCode {
    /** The ad server could not be reached or answered an error status. */
    NETWORK_ERROR,
    /** The ad server answered, but with no ad. */
    NO_FILL
}
