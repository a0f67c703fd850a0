/*
 * Stand-in for the BlueSea SDK's BannerAdRequest and its builder.
 */
package com.blueseasx.sdk.ad.banner

import com.blueseasx.sdk.MediationInfo
import com.blueseasx.sdk.ad.AdRequest
import com.blueseasx.sdk.ad.AdRequestBuilder

class BannerAdRequest(unitId: String, bid: String?, info: MediationInfo?) : AdRequest(unitId, bid, info) {
    class Builder(unitId: String, bid: String? = null) : AdRequestBuilder<BannerAdRequest>(unitId, bid) {
        override fun build() = BannerAdRequest(unitId, bid, mediationInfo)
    }
}
