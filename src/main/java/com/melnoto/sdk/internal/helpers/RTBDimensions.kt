package com.melnoto.sdk.internal.helpers

import android.content.res.Resources
import kotlin.math.roundToInt

/** This many dp in pixels of the device's display. */
val Int.rtbsdk_dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
