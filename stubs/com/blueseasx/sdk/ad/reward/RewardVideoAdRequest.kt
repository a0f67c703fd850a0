/*
 * Stand-in for the BlueSea SDK's RewardVideoAdRequest and its builder.
 */
package com.blueseasx.sdk.ad.reward

import com.blueseasx.sdk.MediationInfo
import com.blueseasx.sdk.ad.AdRequest
import com.blueseasx.sdk.ad.AdRequestBuilder

class RewardVideoAdRequest(unitId: String, bid: String?, info: MediationInfo?) : AdRequest(unitId, bid, info) {
    class Builder(unitId: String, bid: String? = null) : AdRequestBuilder<RewardVideoAdRequest>(unitId, bid) {
        override fun build() = RewardVideoAdRequest(unitId, bid, mediationInfo)
    }
}
