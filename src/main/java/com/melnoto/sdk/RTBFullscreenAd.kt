package com.melnoto.sdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.internal.adrequests.RTBAdRequestDelegate
import com.melnoto.sdk.internal.adrequests.RTBFullscreenAdRequestManager
import com.melnoto.sdk.internal.helpers.RTBLogger
import com.melnoto.sdk.internal.helpers.RTBSDKController

/**
 * `RTBFullscreenAd` loads RTB fullscreen ads and presents them in a separate activity,
 * from where the SDK provides delegate callbacks.
 */
class RTBFullscreenAd(context: Context): RTBAdRequestDelegate {
    private val requestManager: RTBFullscreenAdRequestManager = RTBFullscreenAdRequestManager()
    private var response: RTBResponse? = null
    private var adShowingActivity: Activity? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Delegate which receives `RTBFullscreenDelegate` type callbacks */
    var delegate: RTBFullscreenDelegate? = null

    init {
        RTBSDKController.init(context.applicationContext)
    }

    /**
     * Triggers an ad request to be made for a fullscreen ad.
     *
     * On success [delegate]`?.fullscreenAdDidReceiveAd` is called with the CPM and the ad is kept until
     * [show] is called; on failure [delegate]`?.fullscreenAdDidFailToReceiveAd` is called.
     * Callbacks are delivered on the main thread.
     *
     * @param configuration The configuration for making the RTB ad request, see [RTBFullscreenRequestConfiguration]
     *
     * @return Returns `true` if ad loading has started, `false` if an ad is already loaded and not yet shown.
     */
    fun load(configuration: RTBFullscreenRequestConfiguration): Boolean {
        // Only one ad is held at a time. The slot is freed by show or by a failed request.
        if (this.response != null) {
            RTBLogger.e(this, "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method.")
            return false
        }
        RTBLogger.d(this, "Will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}")
        requestManager.delegate = this
        requestManager.requestFullscreen(configuration)
        return true
    }

    /**
     * Triggers presentation of the loaded fullscreen ad.
     *
     * **Note**: An ad can be shown only once; after showing, a new ad has to be loaded with [load].
     *
     * @param activity This is the presenting activity which launches the fullscreen activity
     *
     * @return Returns `true` if the ad is being presented, `false` if no ad is loaded.
     */
    fun show(activity: Activity): Boolean {
        val fullscreenResponse = this.response
        if (fullscreenResponse == null) {
            RTBLogger.d(this, "Cannot show fullscreen, ad not loaded")
            return false
        }
        adShowingActivity = activity
        broadcastReceiver = createBroadcastReceiver()
        val intentFilter = IntentFilter()
        // These are the only two actions onReceive handles.
        intentFilter.addAction("RTB_FULLSCREEN_ACTIVITY_AD_CLICKED")
        intentFilter.addAction("RTB_FULLSCREEN_ACTIVITY_FINISH")
        registerFullscreenReceiver(activity, broadcastReceiver, intentFilter)

        val intent = Intent(activity, RTBFullscreenActivity::class.java)
        intent.putExtra("com.melnoto.sdk.Intent_Creative", fullscreenResponse.adCreative)
        activity.startActivity(intent)
        handler.post {
            delegate?.fullscreenAdDidPauseForAd(this)
        }
        // Clearing the response after launching the activity makes the ad showable once and lets
        // load run again.
        this.response = null
        return true
    }

    /**
     * Unlike show, this leaves any loaded response in place and posts no pause callback.
     */
    fun showTestAd(activity: Activity, html: String) {
        adShowingActivity = activity
        broadcastReceiver = createBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("RTB_FULLSCREEN_ACTIVITY_AD_CLICKED")
        intentFilter.addAction("RTB_FULLSCREEN_ACTIVITY_FINISH")
        registerFullscreenReceiver(activity, broadcastReceiver, intentFilter)

        val intent = Intent(activity, RTBFullscreenActivity::class.java)
        intent.putExtra("com.melnoto.sdk.Intent_Creative", html)
        activity.startActivity(intent)
    }

    private fun registerFullscreenReceiver(activity: Activity, receiver: BroadcastReceiver?, intentFilter: IntentFilter) {
        // From API 33 an export flag can be given. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, intentFilter)
        }
    }

    override fun requestDidSuccess(response: RTBResponse) {
        RTBLogger.d(this, "Success: $response")
        // The macro is replaced in the stored response, so show passes an already-priced creative
        // to the activity.
        response.adCreative = response.adCreative.replace("\${AUCTION_PRICE}", response.pricingCPM.toString())
        this.response = response
        handler.post {
            delegate?.fullscreenAdDidReceiveAd(this, response.pricingCPM)
        }
    }

    override fun requestDidFail(errorMessage: String) {
        RTBLogger.d(this, "Failure: $errorMessage")
        // A failure discards any held response, so load can be called again.
        this.response = null
        handler.post {
            delegate?.fullscreenAdDidFailToReceiveAd(this, errorMessage)
        }
    }

    private fun createBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast that arrives after tryUnregisterReceiver has cleared the field is
                // ignored.
                if (broadcastReceiver == null || intent.action == null) return
                when(intent.action) {
                    "RTB_FULLSCREEN_ACTIVITY_FINISH" -> {
                        // The receiver is unregistered before the resume callback, so each showing
                        // reports its finish at most once.
                        tryUnregisterReceiver()
                        // A receiver registered without a Handler runs onReceive on the main
                        // thread, so this callback is called directly.
                        delegate?.fullscreenAdDidResumeAfterAd(this@RTBFullscreenAd)
                    }
                    "RTB_FULLSCREEN_ACTIVITY_AD_CLICKED" -> {
                        handler.post {
                            delegate?.fullscreenAdDidRecordClick(this@RTBFullscreenAd)
                        }
                    }
                }
            }
        }
    }

    private fun tryUnregisterReceiver() {
        val activity = adShowingActivity
        val receiver = broadcastReceiver
        if (activity != null && receiver != null) {
            try {
                activity.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
                RTBLogger.d(this, "Broadcast receiver already unregistered!")
            }
        }
        // Both fields are cleared even when unregistering failed, so a later call does nothing and
        // stray broadcasts are dropped.
        adShowingActivity = null
        broadcastReceiver = null
    }
}
