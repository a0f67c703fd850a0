/*
 * Follows one Moloco load: the created ad is loaded with the kept bid response, and the result
 * reaches the request.
 */
package com.velvovik.adapters.moloco

import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoadListener
import com.moloco.sdk.publisher.CreateAdCallback
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Carries one Moloco load in two steps: onAdCreated keeps the created ad and loads it with the bid
 * response, then onAdLoadSuccess or onAdLoadFailed ends the request. On success the request
 * receives this loader, not the Moloco ad. The banner and native loaders add no behavior of their
 * own.
 */
open class MolocoFullScreenLoader(
    val request: MediationAdUnitRequest,
    val bidResponse: String
) : MediationAdBase(), MediationAdLoader, CreateAdCallback, AdLoadListener {
    /** The ad that Moloco created for this load. */
    var ad: MolocoAd? = null

    override fun onAdCreated(ad: MolocoAd?, error: MolocoAdError?) {
        if (ad == null) {
            // A missing ad that comes with no error still fails the request, with code 0.
            request.onFailure(error?.toAdError() ?: AdError(0))
            return
        }
        this.ad = ad
        ad.load(bidResponse, this)
    }

    override fun onAdLoadSuccess(ad: MolocoAd) {
        // unitId is copied only on success, so a failed loader keeps the empty default of
        // MediationAdBase.
        unitId = request.unitId
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: MolocoAdError) {
        request.onFailure(error.toAdError())
    }
}

class MolocoBannerLoader(request: MediationAdUnitRequest, bidResponse: String) :
    MolocoFullScreenLoader(request, bidResponse)

class MolocoNativeLoader(request: MediationAdUnitRequest, bidResponse: String) :
    MolocoFullScreenLoader(request, bidResponse)
