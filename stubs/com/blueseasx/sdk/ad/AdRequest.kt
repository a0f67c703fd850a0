/*
 * Stand-in for the BlueSea SDK's ad request base: the unit id, an optional bid and the
 * mediation info.
 */
package com.blueseasx.sdk.ad

import com.blueseasx.sdk.MediationInfo

open class AdRequest(val unitId: String, val bid: String?, val mediationInfo: MediationInfo?)

abstract class AdRequestBuilder<T : AdRequest>(val unitId: String, val bid: String?) {
    var mediationInfo: MediationInfo? = null
        private set

    fun setMediationInfo(info: MediationInfo): AdRequestBuilder<T> {
        mediationInfo = info
        return this
    }

    abstract fun build(): T
}
