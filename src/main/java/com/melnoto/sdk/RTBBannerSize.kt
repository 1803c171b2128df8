package com.melnoto.sdk

/**
 * Size of a banner ad in dp.
 */
class RTBBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val banner320x50 = RTBBannerSize(320, 50)
    }
}
