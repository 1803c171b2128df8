package com.melnoto.sdk

/**
 * What a fullscreen ad request names: the placement and the bundle id of the app.
 */
class RTBFullscreenRequestConfiguration(val placementId: String, val bundleId: String)
