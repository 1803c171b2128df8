package com.zalnenor.android.min;

/**
 * The environment the SDK runs in, handed to DeviceInfoBase.
 */
public final class Environment {
}
