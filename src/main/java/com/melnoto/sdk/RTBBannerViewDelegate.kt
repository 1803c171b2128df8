package com.melnoto.sdk

/**
 * Callbacks of an [RTBBannerView], delivered on the main thread.
 */
interface RTBBannerViewDelegate {
    fun bannerViewDidReceiveAd(bannerView: RTBBannerView, cpm: Float)
    fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, errorMessage: String)
    fun bannerViewDidRecordClick(bannerView: RTBBannerView)
    fun bannerViewDidPauseForAd(bannerView: RTBBannerView)
    fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView)
}
