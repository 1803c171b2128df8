/*
 * Puts the banner size into an OpenRTB banner object and sends it as the impression through the
 * shared request path. For example, 320x50 gives w 320 and h 50.
 */
package com.melnoto.sdk.internal.adrequests

import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import org.json.JSONObject

/**
 * Requests a banner ad of the given size.
 */
class RTBBannerAdRequestManager: RTBAdRequestManager() {
    fun requestBanner(configuration: RTBBannerRequestConfiguration, bannerSize: RTBBannerSize) {
        val banner = JSONObject().put("w", bannerSize.width).put("h", bannerSize.height)
        request(configuration.placementId, configuration.bundleId, JSONObject().put("banner", banner))
    }
}
