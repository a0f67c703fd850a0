/*
 * The HTTP bid of a network adapter whose request body is that network's raw signals.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.HttpBidAd
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.mediation.MediationData

internal class BidSourceAdapter(
    data: MediationData,
    request: ContentRequest,
    endpoint: String
) : HttpBidAd(data, request, endpoint) {
    override fun buildRequestBody(): String = signalData
}
