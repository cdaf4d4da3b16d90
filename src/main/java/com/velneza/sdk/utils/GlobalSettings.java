package com.velneza.sdk.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

/**
 * The instance must be created with with(...) before use. Each call to with replaces it.
 */
public class GlobalSettings {

    private static GlobalSettings mInstance;
    private final Context mApplicationContext;

    private GlobalSettings(Context context) {
        // Only the application context is kept, so the context passed in is not retained.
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
        // The preference is read on every call, so changes take effect without calling with again.
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("debug_mode", false);
    }

    public Boolean isPrefetchingDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("disable_prefetching", false);
    }

    @NonNull
    public String forcedCountryCodes() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("country_codes", "");
    }

}
