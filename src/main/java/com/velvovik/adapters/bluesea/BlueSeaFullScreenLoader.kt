/*
 * Follows one BlueSea load and reports it loaded or failed to its request.
 */
package com.velvovik.adapters.bluesea

import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.BSXError
import com.blueseasx.sdk.BlueseasxSDK
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

open class BlueSeaFullScreenLoader(
    val request: MediationAdUnitRequest
) : MediationAdBase(), MediationAdLoader, BlueseasxSDK.AdLoadListener {

    override fun onAdLoaded() {
        unitId = request.unitId
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: BSXError) {
        request.onFailure(BlueSeaErrorMapper.map(error))
    }
}

/** The loader of a banner, which keeps the ad view that it listens to. */
class BlueSeaBannerLoader(
    request: MediationAdUnitRequest,
    val view: BSXAdView
) : BlueSeaFullScreenLoader(request)
