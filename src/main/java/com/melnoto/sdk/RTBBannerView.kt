/*
 * Shows a banner ad in a single web view child and keeps the view sized to `bannerSize`. `load`
 * passes the configuration and size to a request manager. The manager answers through
 * `requestDidSuccess` or `requestDidFail`, and each of these posts a delegate callback to the main
 * thread. A click in the web view registers this view for application-wide activity lifecycle
 * callbacks. The next activity resume unregisters it and reports that the app resumed after the
 * ad.
 */
package com.melnoto.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.melnoto.sdk.internal.adformats.RTBAdWebView
import com.melnoto.sdk.internal.adformats.banners.RTBAdInteractionDelegate
import com.melnoto.sdk.internal.adrequests.RTBAdRequestDelegate
import com.melnoto.sdk.internal.adrequests.RTBBannerAdRequestManager
import com.melnoto.sdk.internal.helpers.rtbsdk_dpToPx
import com.melnoto.sdk.internal.helpers.RTBLogger
import com.melnoto.sdk.internal.helpers.RTBSDKController

/**
 * `RTBBannerView` is a view that loads RTB banner ads and renders them in an [RTBAdWebView].
 * The view is sized to the dimensions of `bannerSize`.
 */
class RTBBannerView: FrameLayout, RTBAdRequestDelegate, RTBAdInteractionDelegate, Application.ActivityLifecycleCallbacks {
    private val requestManager: RTBBannerAdRequestManager = RTBBannerAdRequestManager()
    private val bannerAdView: RTBAdWebView
    /**
     * All delegate callbacks are posted through this main-looper handler, so delegates receive
     * them on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Delegate which receives `RTBBannerViewDelegate` type callbacks */
    var delegate: RTBBannerViewDelegate? = null

    /** Size of the banner, defaulted to [RTBBannerSize.banner320x50] */
    var bannerSize: RTBBannerSize = RTBBannerSize.banner320x50
        set(value) {
            field = value
            // Reapplying the layout params lets a size change after the view is attached resize
            // it.
            fixLayoutParams()
        }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        // Any params assigned from outside, such as those from XML inflation or `addView`, have
        // their width and height replaced by the banner size.
        fixLayoutParams()
    }

    /**
     * Each constructor builds the web view, initialises the SDK controller with the application
     * context, sets this view as the interaction delegate and adds the web view as the only child.
     */
    constructor(context: Context) : super(context) {
        bannerAdView = RTBAdWebView(getContext())
        RTBSDKController.init(getContext().applicationContext)
        bannerAdView.setAdInteractionDelegate(this)
        addView(bannerAdView)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        bannerAdView = RTBAdWebView(getContext())
        RTBSDKController.init(getContext().applicationContext)
        bannerAdView.setAdInteractionDelegate(this)
        addView(bannerAdView)

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        bannerAdView = RTBAdWebView(getContext())
        RTBSDKController.init(getContext().applicationContext)
        bannerAdView.setAdInteractionDelegate(this)
        addView(bannerAdView)

    }

    private fun fixLayoutParams() {
        if (this.layoutParams != null) {
            layoutParams.width = bannerSize.width.rtbsdk_dpToPx
            layoutParams.height = bannerSize.height.rtbsdk_dpToPx
            requestLayout()
        } else {
            // This assignment re-enters `setLayoutParams`, which calls this method again. The
            // params are now non-null, so the first branch runs once and the recursion stops.
            layoutParams = FrameLayout.LayoutParams(bannerSize.width.rtbsdk_dpToPx, bannerSize.height.rtbsdk_dpToPx)
        }
    }

    /**
     * Triggers an ad request to be made for a banner ad of the current [bannerSize].
     *
     * On success the ad is rendered and [delegate]`?.bannerViewDidReceiveAd` is called with the CPM;
     * on failure [delegate]`?.bannerViewDidFailToReceiveAd` is called. Callbacks are delivered on the main thread.
     *
     * @param configuration The configuration for making the RTB ad request, see [RTBBannerRequestConfiguration]
     */
    fun load(configuration: RTBBannerRequestConfiguration) {
        RTBLogger.d(RTBBannerView::class.java, "will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}")
        // The delegate is set on every load so that results from this request return to this view.
        requestManager.delegate = this
        requestManager.requestBanner(configuration, bannerSize)
    }

    fun renderTestAd(html: String) {
        bannerAdView.renderAd(html)
    }

    override fun requestDidSuccess(response: RTBResponse) {
        RTBLogger.d(RTBBannerView::class.java, "Success: $response")
        // Every literal `${AUCTION_PRICE}` in the creative is replaced with the CPM's string form
        // before rendering.
        val adMarkup = response.adCreative.replace("\${AUCTION_PRICE}", response.pricingCPM.toString())
        // Rendering runs on the thread that delivered the response; only the delegate notification
        // is posted.
        bannerAdView.renderAd(adMarkup)
        handler.post {
            delegate?.bannerViewDidReceiveAd(this, response.pricingCPM)
        }
    }

    override fun requestDidFail(errorMessage: String) {
        RTBLogger.d(RTBBannerView::class.java, "Failure: $errorMessage")
        handler.post {
            delegate?.bannerViewDidFailToReceiveAd(this, errorMessage)
        }
    }

    override fun didClick() {
        // If the application context is not an `Application`, nothing is registered and
        // `bannerViewDidResumeAfterAd` is never reported.
        val application = context.applicationContext as? Application
        application?.registerActivityLifecycleCallbacks(this)
        handler.post {
            delegate?.bannerViewDidRecordClick(this)
            delegate?.bannerViewDidPauseForAd(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * Any activity's resume after a click counts as the return from the ad. Unregistering here
     * means one resume callback is reported for that registration.
     */
    override fun onActivityResumed(activity: Activity) {
        val application = context.applicationContext as? Application
        application?.unregisterActivityLifecycleCallbacks(this)
        handler.post {
            delegate?.bannerViewDidResumeAfterAd(this)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
