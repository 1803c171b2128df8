package com.melnoto.sdk

/**
 * The winning bid of an RTB ad request: its creative markup and its price as CPM.
 */
class RTBResponse(var adCreative: String, val pricingCPM: Float) {
    override fun toString(): String = "RTBResponse(pricingCPM=$pricingCPM, adCreative=$adCreative)"
}
