package com.melnoto.sdk.internal.helpers

import android.util.Log

/**
 * Logs of the SDK under one tag, each line naming the class that wrote it.
 */
object RTBLogger {
    private const val TAG = "RTBSDK"

    fun d(source: Any, message: String) {
        Log.d(TAG, "${name(source)}: $message")
    }

    fun e(source: Any, message: String) {
        Log.e(TAG, "${name(source)}: $message")
    }

    private fun name(source: Any): String = (source as? Class<*> ?: source.javaClass).simpleName
}
