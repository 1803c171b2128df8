/*
 * Marks the impression as interstitial by setting instl to 1, with no size, and sends it through
 * the shared request path.
 */
package com.melnoto.sdk.internal.adrequests

import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import org.json.JSONObject

/**
 * Requests a fullscreen (interstitial) ad.
 */
class RTBFullscreenAdRequestManager: RTBAdRequestManager() {
    fun requestFullscreen(configuration: RTBFullscreenRequestConfiguration) {
        request(configuration.placementId, configuration.bundleId, JSONObject().put("instl", 1))
    }
}
