/*
 * The base of an ad that the mediation loads for a network: its request, state and listener.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.ContentRequest
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest

internal abstract class MediationBaseAd(
    val data: MediationData,
    val contentRequest: ContentRequest
) : MediationAd, MediationAdListener {

    /** 0 idle, 1 loaded, 2 failed, 10 in the auction or won. */
    var state = 0
    var job: Runnable? = null
    /** The loaded ad, when it is another object than this one. */
    @get:JvmName("getLoadedAd")
    @set:JvmName("setLoadedAd")
    var ad: MediationAd? = null

    fun settings(): Settings = data.settingsProvider.settings()

    fun isLossBlocked(): Boolean = state == 10

    fun getSourceName(): String = data.network

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        state = 1
        if (ad !== this) this.ad = ad
        listener?.onAdLoadSuccess(request, this)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        state = 2
        listener?.onAdLoadFailure(request, error)
    }

    open fun reset() {
        state = 0
        ad = null
    }
}
