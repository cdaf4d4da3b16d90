/*
 * Tests GlobalSettings, LocationManager and PrefetchConfigUnit. clearInstance resets a singleton's
 * static mInstance by reflection, so a test can check the behaviour before with is called. The
 * with call that follows in each test creates a fresh instance.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.velneza.sdk.TestSupport;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static void clearInstance(Class<?> type) throws Exception {
        // The field name must match the singleton's field; otherwise getDeclaredField throws
        // NoSuchFieldException.
        Field field = type.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void settingsFollowThePreferences() throws Exception {
        clearInstance(GlobalSettings.class);
        NullPointerException e = assertThrows(NullPointerException.class, GlobalSettings::getInstance);
        assertEquals("Global settings not initialized using GlobalSettings.with", e.getMessage());

        GlobalSettings.with(mContext);
        GlobalSettings settings = GlobalSettings.getInstance();
        assertFalse(settings.isDebug());
        assertFalse(settings.isPrefetchingDisabled());
        // With no country_codes preference the value is an empty string, which AdController treats
        // as nothing to send.
        assertEquals("", settings.forcedCountryCodes());
        // The settings object fetched before these writes is expected to show the new values
        // without another with call.
        TestSupport.setPreference("debug_mode", true);
        TestSupport.setPreference("disable_prefetching", true);
        TestSupport.setPreference("country_codes", "DE,AT");
        assertTrue(settings.isDebug());
        assertTrue(settings.isPrefetchingDisabled());
        assertEquals("DE,AT", settings.forcedCountryCodes());
    }

    @Test
    public void locationIsTheOneTheDeviceKnows() throws Exception {
        clearInstance(LocationManager.class);
        assertThrows(IllegalStateException.class, LocationManager::getInstance);

        // A fixed GPS fix is planted in the shadow location service before with, so
        // LocationManager can find it.
        Location known = new Location(android.location.LocationManager.GPS_PROVIDER);
        known.setLatitude(48.2);
        known.setLongitude(16.37);
        known.setTime(1000);
        shadowOf((android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, known);

        LocationManager.with(mContext);
        // The location is still null right after with; it appears only after the main looper runs,
        // so it arrives through a posted task.
        assertNull(LocationManager.getInstance().getLastLocation());
        shadowOf(Looper.getMainLooper()).idle();
        Location location = LocationManager.getInstance().getLastLocation();
        // assertEquals on doubles needs a tolerance; 1e-9 accepts only the planted values.
        assertEquals(48.2, location.getLatitude(), 1e-9);
        assertEquals(16.37, location.getLongitude(), 1e-9);
    }

    @Test
    public void prefetchConfigUnitsAreRead() throws Exception {
        PrefetchConfigUnit unit = PrefetchConfigUnit.fromJsonObject(new JSONObject(
                "{\"type\":\"mpu\",\"device_info\":\"tablet\",\"ad_unit\":\"u1\",\"rewarded\":true}"));
        assertEquals(AdType.MPU, unit.getAdType());
        assertEquals(DeviceInfo.TABLET, unit.getDeviceInfo());
        assertEquals("u1", unit.getAdUnit());
        assertTrue(unit.getIsRewarded());

        // Only type is required: a missing device_info gives UNKNOWN, a missing ad_unit gives null
        // and a missing rewarded gives false.
        unit = PrefetchConfigUnit.fromJsonObject(new JSONObject("{\"type\":\"interstitial\"}"));
        assertEquals(AdType.INTERSTITIAL, unit.getAdType());
        assertEquals(DeviceInfo.UNKNOWN, unit.getDeviceInfo());
        assertNull(unit.getAdUnit());
        assertFalse(unit.getIsRewarded());

        // An unknown type string maps to AdType.UNKNOWN, while a missing type raises
        // JSONException.
        assertEquals(AdType.UNKNOWN, PrefetchConfigUnit.fromJsonObject(new JSONObject("{\"type\":\"video\"}")).getAdType());
        assertThrows(JSONException.class, () -> PrefetchConfigUnit.fromJsonObject(new JSONObject("{\"ad_unit\":\"u1\"}")));
    }
}
