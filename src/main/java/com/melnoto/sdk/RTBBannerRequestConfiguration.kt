package com.melnoto.sdk

/**
 * What a banner ad request names: the placement and the bundle id of the app.
 */
class RTBBannerRequestConfiguration(val placementId: String, val bundleId: String)
