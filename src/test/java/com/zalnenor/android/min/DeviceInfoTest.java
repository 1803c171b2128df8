/*
 * Checks DeviceInfo against Robolectric's simulated device and its shadowed LocationManager. Each
 * test builds a new DeviceInfo from an Environment, the test application and a locale formatter.
 * The location tests grant permissions and plant last-known fixes through fix(), then check which
 * fix getLastLocation returns, or null.
 */
package com.zalnenor.android.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application application;
    private DeviceInfo deviceInfo;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Locale::toLanguageTag formats the locale, which is why the expected value is "en-US"
        // with a hyphen.
        deviceInfo = new DeviceInfo(new Environment(), application, Locale::toLanguageTag);
    }

    @Test
    public void reportsTheDevice() {
        assertEquals(320, deviceInfo.getScreenWidth());
        assertEquals(470, deviceInfo.getScreenHeight());
        assertEquals(Build.DEVICE, deviceInfo.getDevice());
        assertEquals(Build.MODEL, deviceInfo.getModel());
        assertEquals("15", deviceInfo.getOsVersion());
        assertEquals("en-US", deviceInfo.getLocale());
        assertEquals(DeviceOrientation.DeviceOrientationPortrait, deviceInfo.getOrientation());
        assertEquals(DeviceFormat.DeviceFormatPhone, deviceInfo.getDeviceFormat());
        assertEquals(System.getProperty("http.agent"), deviceInfo.getHttpAgent());
        assertNotNull(deviceInfo.getUserAgent());
        // Called only to show it does not throw; the result is not checked.
        deviceInfo.getAndroidId();
        // Null because no location permission has been granted in this test.
        assertNull(deviceInfo.getLastLocation());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aTabletInLandscape() {
        assertEquals(DeviceFormat.DeviceFormatTablet, deviceInfo.getDeviceFormat());
        assertEquals(DeviceOrientation.DeviceOrientationLandscape, deviceInfo.getOrientation());
    }

    /**
     * Dates the fix ageMillis before now, enables its provider and sets it as that provider's last
     * known location. It returns the same object, so tests can use assertSame.
     */
    private Location fix(String provider, long ageMillis) {
        Location location = new Location(provider);
        location.setTime(System.currentTimeMillis() - ageMillis);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(provider, true);
        shadowOf(locationManager).setLastKnownLocation(provider, location);
        return location;
    }

    @Test
    public void freshGpsFixWinsOverNetwork() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The GPS fix is one minute old and the network fix one second old, yet GPS is still
        // chosen.
        Location gps = fix(LocationManager.GPS_PROVIDER, 60_000);
        fix(LocationManager.NETWORK_PROVIDER, 1_000);

        assertSame(gps, deviceInfo.getLastLocation());
    }

    @Test
    public void staleGpsFixGivesWayToNetwork() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // At six minutes old, the GPS fix loses to the one-second network fix.
        fix(LocationManager.GPS_PROVIDER, 6 * 60_000);
        Location network = fix(LocationManager.NETWORK_PROVIDER, 1_000);

        assertSame(network, deviceInfo.getLastLocation());
    }

    @Test
    public void noLocationWithoutPermission() {
        // The fixes exist, but no permission is granted, so nothing is returned.
        fix(LocationManager.GPS_PROVIDER, 1_000);
        fix(LocationManager.NETWORK_PROVIDER, 1_000);

        assertNull(deviceInfo.getLastLocation());
    }

    @Test
    public void secondCallWithinFiveSecondsDoesNotLookAgain() {
        // The first call returns null for lack of permission. The second call, made right after
        // the permission and fix are added, still returns null, so it gives back the earlier
        // result instead of looking again.
        assertNull(deviceInfo.getLastLocation());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 1_000);

        assertNull(deviceInfo.getLastLocation());
    }
}
