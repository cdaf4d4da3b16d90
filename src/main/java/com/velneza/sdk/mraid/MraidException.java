/*
 * Carries only a message, which dispatchCommand logs and sends to the page as the error text.
 */
package com.velneza.sdk.mraid;

/**
 * An MRAID command that could not be carried out; the bridge reports it to the ad's page.
 */
public class MraidException extends Exception {
    public MraidException(String message) {
        super(message);
    }
}
