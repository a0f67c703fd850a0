/*
 * Small helpers of the mediation: price text, debug dumps and OpenRTB parsing.
 */
package com.velvovik.internal

import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.debug
import java.util.Locale
import org.json.JSONObject

object CASUtils {
    fun formatPrice(price: Double): String = String.format(Locale.US, "%.3f", price)

    fun logDebug(ad: Any, title: String, body: String) {
        ad.debug("$title: $body", 2)
    }

    /** The first bid of the first seat of an OpenRTB response, or null when there is none. */
    fun parseBid(json: JSONObject, auctionId: String): BidResponse? {
        val seat = json.optJSONArray("seatbid")?.optJSONObject(0) ?: return null
        val bid = seat.optJSONArray("bid")?.optJSONObject(0) ?: return null
        return BidResponse(bid, json.optString("cur"), auctionId)
    }
}
