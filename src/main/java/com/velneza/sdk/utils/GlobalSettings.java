/*
 * Gives process-wide access to the SDK's preferences, read from the default SharedPreferences.
 * with must run before getInstance, which throws NullPointerException otherwise; a second with
 * replaces the instance. Each getter reads its preference again on every call, so a changed value
 * applies on the next read without reinitializing.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class GlobalSettings {

    /** The ad server stand-in on this machine, at its default port (see README). */
    public static final String DEFAULT_AD_SERVER_URL = "http://localhost:8089";

    private static GlobalSettings mInstance;
    private final Context mApplicationContext;

    private GlobalSettings(Context context) {
        // Keeps the application context so the singleton does not hold on to the context passed
        // in.
        this.mApplicationContext = context.getApplicationContext();
    }

    public static void with(Context context) { mInstance = new GlobalSettings(context); }

    public static GlobalSettings getInstance() {
        if (mInstance == null) {
            throw new NullPointerException("Global settings not initialized using GlobalSettings.with");
        }

        return mInstance;
    }

    public Boolean isDebug() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("debug_mode", false);
    }

    public Boolean isPrefetchingDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("disable_prefetching", false);
    }

    @NonNull
    public String forcedCountryCodes() {
        // Empty string when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("country_codes", "");
    }

    @NonNull
    public String adServerUrl() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("ad_server_url", DEFAULT_AD_SERVER_URL);
    }

}
