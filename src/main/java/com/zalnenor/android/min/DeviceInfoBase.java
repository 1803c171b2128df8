/*
 * Keeps the Environment given at construction for subclasses to use, and declares the device facts
 * they must supply. These are screen size, device and model names, OS version, locale,
 * orientation, Android id, the HTTP and web user agents, form factor and last location.
 */
package com.zalnenor.android.min;

import android.location.Location;

/**
 * The device facts an ad request reads. Subclasses supply them for their platform.
 */
public abstract class DeviceInfoBase {

    protected final Environment environment;

    public DeviceInfoBase(Environment environment) {
        this.environment = environment;
    }

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract String getDevice();

    public abstract String getHttpAgent();

    public abstract DeviceFormat getDeviceFormat();

    public abstract String getLocale();

    public abstract DeviceOrientation getOrientation();

    public abstract String getAndroidId();

    public abstract String getOsVersion();

    public abstract String getUserAgent();

    public abstract String getModel();

    public abstract Location getLastLocation();
}
