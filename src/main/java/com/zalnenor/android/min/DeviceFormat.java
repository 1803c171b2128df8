/*
 * The two form factors a device can report: phone or tablet.
 */
package com.zalnenor.android.min;

public enum DeviceFormat {
    DeviceFormatPhone,
    DeviceFormatTablet
}
