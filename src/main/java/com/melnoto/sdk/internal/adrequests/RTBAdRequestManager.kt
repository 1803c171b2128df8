/*
 * Builds an OpenRTB bid request around one impression object supplied by a subclass, posts it as
 * JSON on a new thread to the address RTBSDKController holds, and turns the first bid of the first
 * seatbid into an RTBResponse. Success goes to the delegate on that worker thread. Caught failures
 * are logged and then reported there too.
 */
package com.melnoto.sdk.internal.adrequests

import com.melnoto.sdk.RTBResponse
import com.melnoto.sdk.internal.helpers.RTBLogger
import com.melnoto.sdk.internal.helpers.RTBSDKController
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Sends an OpenRTB 2.5 bid request for one impression to the ad server, off the main thread, and
 * reports the first bid's markup and price to [delegate].
 */
open class RTBAdRequestManager {
    var delegate: RTBAdRequestDelegate? = null

    protected fun request(placementId: String, bundleId: String, impression: JSONObject) {
        val bidRequest = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("imp", JSONArray().put(impression.put("id", "1").put("tagid", placementId)))
            .put("app", JSONObject().put("bundle", bundleId))
        // The delegate is read once, before the thread starts, so setting another delegate later
        // does not change who hears this request.
        val requestDelegate = delegate
        thread {
            try {
                requestDelegate?.requestDidSuccess(post(bidRequest))
            } catch (e: AdRequestFailure) {
                requestDidFail(requestDelegate, e.message!!)
            } catch (e: IOException) {
                requestDidFail(requestDelegate, "Ad server unreachable: $e")
            } catch (e: JSONException) {
                requestDidFail(requestDelegate, "Invalid bid response: ${e.message}")
            }
        }
    }

    /** No bid or an HTTP error: its message goes to the delegate as it is. */
    private class AdRequestFailure(message: String): Exception(message)

    private fun post(bidRequest: JSONObject): RTBResponse {
        /**
         * A missing address is thrown as an IOException, so the delegate hears it as "Ad server
         * unreachable".
         */
        val serverUrl = RTBSDKController.adServerUrl ?: throw IOException("no ad server address is set")
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("x-openrtb-version", "2.5")
            connection.outputStream.use { it.write(bidRequest.toString().toByteArray()) }
            val status = connection.responseCode
            // An HTTP 204 reply is treated as no bid; any status other than 200 becomes an HTTP
            // error message.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) throw AdRequestFailure("No bid")
            if (status != HttpURLConnection.HTTP_OK) throw AdRequestFailure("Ad server HTTP error $status")
            val bidResponse = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // If any level of the seatbid, bid path is missing, the request fails with "No bid". A
            // bid that lacks adm or price throws JSONException instead and is reported as an
            // invalid response. A price of 1.25 becomes the CPM 1.25f.
            val bid = bidResponse.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0) ?: throw AdRequestFailure("No bid")
            return RTBResponse(bid.getString("adm"), bid.getDouble("price").toFloat())
        } finally {
            // disconnect runs on every exit, including the thrown failures.
            connection.disconnect()
        }
    }

    private fun requestDidFail(requestDelegate: RTBAdRequestDelegate?, errorMessage: String) {
        RTBLogger.e(this, errorMessage)
        requestDelegate?.requestDidFail(errorMessage)
    }
}
