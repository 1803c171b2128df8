package com.melnoto.sdk.internal.adformats.banners

/**
 * Told when the user opens a link of the ad.
 */
interface RTBAdInteractionDelegate {
    fun didClick()
}
