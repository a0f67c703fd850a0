/*
 * One OpenRTB bid of an auction: its price, markup and notice URLs with their macros.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.CASUtils
import org.json.JSONObject

/**
 * Reads the price, markup and creative of one OpenRTB bid. It also builds the bid's win, billing
 * and loss notice URLs by filling the auction macros with this auction id, the bid id and the
 * currency.
 */
class BidResponse(
    private val bid: JSONObject,
    private val currency: String,
    private val auctionId: String
) {
    fun getPrice(): Double = bid.optDouble("price", 0.0)

    fun getAdm(): String = bid.optString("adm")

    fun getCurrency(): String = currency

    /**
     * An absent or empty crid gives null.
     */
    fun getCreativeID(): String? = bid.optString("crid").ifEmpty { null }

    fun createWinNoticeUrl(price: Double): String? = createUrl("nurl", price, "")

    fun createBillingUrl(price: Double): String? = createUrl("burl", price, "")

    fun createLossNoticeUrl(reason: Int, price: Double): String? =
        createUrl("lurl", price, reason.toString())

    private fun createUrl(key: String, price: Double, loss: String): String? {
        val url = bid.optString(key)
        // A bid without this URL gives null, so no notice URL exists for it.
        if (url.isEmpty()) return null
        // The same price fills both the price and minimum-to-win macros.
        return applyMacros(url, price, price, loss)
    }

    /** Fills the OpenRTB auction macros of [text]. */
    fun applyMacros(text: String, minToWin: Double, price: Double, loss: String): String {
        // For example, a price of 1.5 writes 1.500 for AUCTION_PRICE. AUCTION_LOSS is empty except
        // in loss URLs, which carry the reason number.
        return text.replace("\${AUCTION_ID}", auctionId)
            .replace("\${AUCTION_BID_ID}", bid.optString("id"))
            .replace("\${AUCTION_PRICE}", CASUtils.formatPrice(price))
            .replace("\${AUCTION_MIN_TO_WIN}", CASUtils.formatPrice(minToWin))
            .replace("\${AUCTION_LOSS}", loss)
            .replace("\${AUCTION_CURRENCY}", currency)
    }
}
