package com.melnoto.sdk.internal.adformats.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.melnoto.sdk.internal.adformats.RTBAdWebView
import com.melnoto.sdk.internal.adformats.banners.RTBAdInteractionDelegate

/**
 * Shows the creative of the intent extra `com.melnoto.sdk.Intent_Creative` full screen, with a
 * close button. Clicks and closing reach RTBFullscreenAd as broadcasts to the app's own package.
 */
class RTBFullscreenActivity: Activity(), RTBAdInteractionDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adView = RTBAdWebView(this)
        adView.setAdInteractionDelegate(this)
        adView.renderAd(intent.getStringExtra("com.melnoto.sdk.Intent_Creative") ?: "")

        val closeButton = Button(this)
        closeButton.text = "Close"
        closeButton.setOnClickListener { finish() }

        val layout = FrameLayout(this)
        layout.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(closeButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(layout)
    }

    /** Closing, by the close button or by Back, tells RTBFullscreenAd. */
    override fun finish() {
        sendAction("RTB_FULLSCREEN_ACTIVITY_FINISH")
        super.finish()
    }

    override fun didClick() {
        sendAction("RTB_FULLSCREEN_ACTIVITY_AD_CLICKED")
    }

    private fun sendAction(action: String) {
        sendBroadcast(Intent(action).setPackage(packageName))
    }
}
