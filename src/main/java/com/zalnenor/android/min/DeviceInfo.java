/*
 * Supplies device facts (screen size in density-independent units, orientation, locale, form
 * factor, identifiers, user agents and a recent location) to the DeviceInfoBase it extends. The
 * form factor, both agents and the Android ID come from LazyValue wrappers built in the
 * constructor over the read and detect methods below. Screen size, orientation and locale are read
 * afresh on each call. The last location sits in a TimedCache that getLastLocation refreshes under
 * the cache's own lock.
 */
package com.zalnenor.android.min;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import com.zalnenor.android.R;

import java.util.Arrays;
import java.util.Locale;

public final class DeviceInfo extends DeviceInfoBase {

    public final Context appContext;
    public final Converter<Locale, String> localeFormatter;
    public final LazyValue<DeviceFormat> deviceFormat;
    public final LazyValue<String> httpAgent;
    public final LazyValue<String> webUserAgent;
    public final LazyValue<String> androidId;
    public final TimedCache<Location> lastLocation;

    public DeviceInfo(Environment environment, Context applicationContext, Converter<Locale, String> localeFormatter) {
        super(environment);
        // Keeps the application context, so holding this object does not keep an activity alive.
        this.appContext = applicationContext.getApplicationContext();
        this.localeFormatter = localeFormatter;
        this.deviceFormat = new LazyValue<>(this::detectDeviceFormat);
        this.httpAgent = new LazyValue<>(this::readHttpAgent);
        this.webUserAgent = new LazyValue<>(this::readWebUserAgent);
        this.androidId = new LazyValue<>(this::readAndroidId);
        // The location has a 5000 ms lifetime: a value loaded at t=1000 is reused through t=6000
        // and reloaded on the first call after that.
        this.lastLocation = new TimedCache<>(this::findLastLocation, 5000);
    }

    @Override
    public final int getScreenWidth() {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();

        // Pixels are divided by density as floats and rounded down, e.g. 1080 px at density 2.625
        // gives 411.43, reported as 411.
        int width = (int) Math.floor(displayMetrics.widthPixels / displayMetrics.density);

        return width;
    }

    @Override
    public final int getScreenHeight() {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();

        // Same conversion as the width, using the current orientation's height.
        int height = (int) Math.floor(displayMetrics.heightPixels / displayMetrics.density);

        return height;
    }

    @Override
    public final String getDevice() {
        return Build.DEVICE;
    }

    @Override
    public final String getHttpAgent() {
        return httpAgent.get();
    }

    @Override
    public final DeviceFormat getDeviceFormat() {
        return deviceFormat.get();
    }

    @Override
    public final String getLocale() {
        // Formats the process default locale on each call, so a locale change takes effect without
        // any cache.
        return localeFormatter.apply(Locale.getDefault());
    }

    @Override
    public final DeviceOrientation getOrientation() {
        int orientation = appContext.getResources().getConfiguration().orientation;

        // Any value other than portrait or landscape, including undefined, maps to the unknown
        // orientation.
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT: return DeviceOrientation.DeviceOrientationPortrait;
            case Configuration.ORIENTATION_LANDSCAPE: return DeviceOrientation.DeviceOrientationLandscape;
            default: return DeviceOrientation.DeviceOrientationUnknown;
        }
    }

    @Override
    public final String getAndroidId() {
        return androidId.get();
    }

    @Override
    public final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // javascript user agent
    @Override
    public final String getUserAgent() {
        return webUserAgent.get();
    }

    @Override
    public final String getModel() {
        return Build.MODEL;
    }

    @Override
    public final Location getLastLocation() {
        TimedCache<Location> cache = this.lastLocation;
        Location value;
        // Locking the cache keeps a reload and its timestamp update together, so concurrent
        // callers see one value; the supplier runs while the lock is held.
        synchronized (cache) {
            long now = System.currentTimeMillis();
            long timestamp = cache.timestamp;
            // reload when the cached value has expired or was never loaded
            if (cache.lifetime + timestamp < now || timestamp == 0L) {
                cache.value = cache.supplier.get();
                cache.timestamp = now;
            }
            value = cache.value;
        }
        return value;
    }

    public final DeviceFormat detectDeviceFormat() {
        // True from this boolean resource means tablet; the resource system can pick its value by
        // configuration qualifiers.
        return appContext.getResources().getBoolean(R.bool.feedad_tablet) ? DeviceFormat.DeviceFormatTablet : DeviceFormat.DeviceFormatPhone;
    }

    public final String readAndroidId() {
        // Reads ANDROID_ID from secure settings through the application context's resolver.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final Location findLastLocation() {
        String[][] providerPermissions = new String[][] {
                { LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION },
                { LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION } };

        LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);

        // GPS is tried before network. A provider is skipped when its permission is missing or it
        // is disabled, and a last known fix is kept only if it is at most five minutes old. The
        // reducer starts from null and keeps the earlier non-null location, so the result is the
        // first survivor or null.
        return ListQuery.from(Arrays.asList(providerPermissions))                                                // {"provider", "permission"}, ..
                .filter(p -> ContextCompat.checkSelfPermission(appContext, p[1]) == PackageManager.PERMISSION_GRANTED) // valid provider permission
                .map(p -> p[0])                                                                                  // "provider", ..
                .filter(p -> locationManager.isProviderEnabled(p))                                               // valid provider
                .map(p -> locationManager.getLastKnownLocation(p))                                               // Location
                .filter(l -> (l != null) && (System.currentTimeMillis() - l.getTime()) <= DateUtils.MINUTE_IN_MILLIS * 5) // valid location
                .reduce((l1, l2) -> l1 != null ? l1 : l2, null);                                                 // reduce-first
    }

    public final String readHttpAgent() {
        try {
            return System.getProperty("http.agent");
        }
        catch(SecurityException ex) {
            return "";
        }
    }

    public final String readWebUserAgent() {
        // getDefaultUserAgent exists only from API 17 (JELLY_BEAN_MR1), so older devices report an
        // empty string.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? WebSettings.getDefaultUserAgent(appContext) : "";
    }

}
