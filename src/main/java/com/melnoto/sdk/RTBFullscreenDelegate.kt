/*
 * Declares the five callbacks an RTBFullscreenAd makes to its host: a received bid with its CPM, a
 * failure message, pause, resume and click.
 */
package com.melnoto.sdk

/**
 * Callbacks of an [RTBFullscreenAd], delivered on the main thread.
 */
interface RTBFullscreenDelegate {
    fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, cpm: Float)
    fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, errorMessage: String)
    fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd)
    fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd)
    fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd)
}
