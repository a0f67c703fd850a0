/*
 * The Moloco callbacks that end the adapter's init and signal requests.
 */
package com.velvovik.adapters.moloco

import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoBidTokenListener
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.MolocoInitializationListener
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationInitAdRequest

/**
 * Ends the adapter's init and signal requests from Moloco's callbacks: an init status or a bid
 * token reaches its request, and Moloco errors pass through toAdError first.
 */
class MolocoInitListener(private val request: MediationInitAdRequest) : MolocoInitializationListener {
    override fun onMolocoInitializationStatus(status: MolocoInitStatus) {
        // A failed status keeps Moloco's description as the message, under code 0.
        if (status.isSuccess) request.onSuccess()
        else request.onFailure(AdError(0, status.description))
    }
}

class MolocoTokenCallback(private val request: MediationAdSignalRequest) : MolocoBidTokenListener {
    override fun onBidTokenResult(bidToken: String, error: MolocoAdError?) {
        // Any non-null error wins over the token, so the token given with an error does not reach
        // the request.
        if (error != null) request.onFailure(error.toAdError())
        else request.onSuccess(bidToken)
    }
}

/**
 * Only an uninitialized SDK maps to the shared NOT_INITIALIZED error; every other Moloco code
 * becomes code 0 with Moloco's description.
 */
internal fun MolocoAdError.toAdError(): AdError = when (code) {
    MolocoAdError.SDK_NOT_INITIALIZED -> AdError.NOT_INITIALIZED
    else -> AdError(0, description)
}
