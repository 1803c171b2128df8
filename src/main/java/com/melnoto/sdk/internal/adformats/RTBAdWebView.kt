package com.melnoto.sdk.internal.adformats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melnoto.sdk.internal.adformats.banners.RTBAdInteractionDelegate

/**
 * A WebView that renders ad markup. A link the ad opens counts as a click: the delegate is told and
 * the link opens outside the ad.
 */
class RTBAdWebView(context: Context): WebView(context) {
    private val handler = Handler(Looper.getMainLooper())
    private var adInteractionDelegate: RTBAdInteractionDelegate? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            // The WebResourceRequest variant calls this one on every API level.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                adInteractionDelegate?.didClick()
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
    }

    fun setAdInteractionDelegate(delegate: RTBAdInteractionDelegate) {
        adInteractionDelegate = delegate
    }

    /** Renders [html] on the main thread, whatever thread calls it. */
    fun renderAd(html: String) {
        handler.post {
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }
}
