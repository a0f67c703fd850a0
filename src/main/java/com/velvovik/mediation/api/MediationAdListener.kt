/*
 * Receives the result of an ad load.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Receives the end of an ad load: the loaded ad or an error, each with the request that produced
 * it.
 */
interface MediationAdListener {
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}
