/*
 * Orientation of the device: portrait, landscape, or a third value for unknown.
 */
package com.zalnenor.android.min;

public enum DeviceOrientation {
    DeviceOrientationPortrait,
    DeviceOrientationLandscape,
    DeviceOrientationUnknown
}
