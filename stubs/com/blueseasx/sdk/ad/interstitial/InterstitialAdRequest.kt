/*
 * Stand-in for the BlueSea SDK's InterstitialAdRequest and its builder.
 */
package com.blueseasx.sdk.ad.interstitial

import com.blueseasx.sdk.MediationInfo
import com.blueseasx.sdk.ad.AdRequest
import com.blueseasx.sdk.ad.AdRequestBuilder

class InterstitialAdRequest(unitId: String, bid: String?, info: MediationInfo?) : AdRequest(unitId, bid, info) {
    class Builder(unitId: String, bid: String? = null) : AdRequestBuilder<InterstitialAdRequest>(unitId, bid) {
        override fun build() = InterstitialAdRequest(unitId, bid, mediationInfo)
    }
}
