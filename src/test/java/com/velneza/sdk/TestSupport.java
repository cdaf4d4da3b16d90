/*
 * Test helpers. startAdServer points GlobalSettings at a local AdServer through the default shared
 * preferences, setPreference writes those preferences, and waitFor pumps the main looper so
 * results that background loads post there get delivered.
 */
package com.velneza.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.velneza.sdk.utils.GlobalSettings;

import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Starts the ad server stand-in for a test and waits for work that comes back to the main thread. */
public final class TestSupport {
    private TestSupport() {}

    /** An ad server stand-in on a free port, set up as the SDK's ad server. */
    public static AdServer startAdServer() throws Exception {
        AdServer server = new AdServer(0);
        Context context = RuntimeEnvironment.getApplication();
        GlobalSettings.with(context);
        // with runs first so that the settings read the same preferences this writes; requests
        // then go to the server's /ad and /click paths.
        setPreference("ad_server_url", "http://localhost:" + server.getPort());
        return server;
    }

    public static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only Boolean and String values work; any other type fails the String cast.
        if (value instanceof Boolean) { editor.putBoolean(key, (Boolean) value); } else { editor.putString(key, (String) value); }
        editor.commit();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so already-posted results are delivered
            // before the condition is tested; the assertion fails the test once the deadline
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) { return; }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
