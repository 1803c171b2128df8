package com.melnoto.sdk.internal.helpers

import android.content.Context
import android.content.pm.PackageManager

/**
 * Keeps what the SDK needs from the application context: the ad server's address, which the app
 * sets in its manifest as the meta-data `com.melnoto.sdk.AD_SERVER_URL`.
 */
object RTBSDKController {
    const val AD_SERVER_URL_KEY = "com.melnoto.sdk.AD_SERVER_URL"

    var adServerUrl: String? = null
        private set

    fun init(context: Context) {
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        adServerUrl = applicationInfo.metaData?.getString(AD_SERVER_URL_KEY)
        if (adServerUrl == null) RTBLogger.e(this, "No ad server address: set the meta-data $AD_SERVER_URL_KEY in the manifest")
    }
}
