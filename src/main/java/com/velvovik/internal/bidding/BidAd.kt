/*
 * Tracks the price and lifetime of one bid and decides whether its ad is still usable. requestBid
 * resets the state and writes the floor into contentRequest.requestPrice. loadAdContent and
 * noticeLoss raise bidPrice to the best price reported and can track bid events. onAdLoadSuccess
 * sets an expiry time and adds a BidExpiry to the bid manager's list under its lock. isAdCached
 * sends a reason-2 loss notice once that time has passed, and reset removes the entry and clears
 * the markup.
 */
package com.velvovik.internal.bidding

import android.os.SystemClock
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.MediationBaseAd
import com.velvovik.internal.mediation.MediationReason
import com.velvovik.internal.services.BidExpiry
import com.velvovik.internal.services.Services
import com.velvovik.internal.ListenerHolder
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference
import kotlin.math.floor
import kotlin.math.max

internal abstract class BidAd(
    data: MediationData,
    request: ContentRequest
) : MediationBaseAd(data, request), MediationAdBid {

    /**
     * Stored as an elapsedRealtime value in ms, where 0 means no expiry is set: isAdCached treats
     * 0 as still valid, while isExpired treats it as expired.
     */
    var expiryTime = 0L
    /**
     * Only ever raised by loadAdContent and noticeLoss, and set back to 0 by requestBid.
     */
    var bidPrice = 0.0
    var priceSource = PRICE_SOURCE_UNKNOWN
    final override var extras: MediationParameters? = null
    /**
     * Keeps only a weak reference, so setting a listener does not keep it alive.
     */
    val listenerHolder = ListenerHolder(null)

    override var creativeId: String?
        get() = ad?.creativeId
        set(value) {
            ad?.creativeId = value
        }

    final override val bidResponse: String?
        get() = contentRequest.bidMarkup

    final override var unitId: String
        get() = contentRequest.unitId
        set(value) {
            contentRequest.unitId = value
        }

    final override var listener: MediationAdListener?
        get() = listenerHolder.reference?.get() as MediationAdListener?
        set(value) {
            listenerHolder.reference = if (value != null) WeakReference(value) else null
        }

    /**
     * Checking this has a side effect: a bid found expired sends a loss notice with reason 2.
     */
    override fun isAdCached(): Boolean {
        if (contentRequest.bidMarkup == null || isLossBlocked()) {
            return false
        }
        val expiry = expiryTime
        if (expiry != 0L && expiry <= SystemClock.elapsedRealtime()) {
            noticeLoss(2, bidPrice, priceSource)
            return false
        }
        return true
    }

    final override fun getAd(): MediationAd? {
        if (isAdCached()) return this
        return null
    }

    override fun isExpired(): Boolean {
        val expiryTime = expiryTime
        return contentRequest.bidMarkup == null || expiryTime == 0L || expiryTime < SystemClock.elapsedRealtime()
    }

    final override fun getPenaltySeconds(): Int {
        return settings().getIntParameter("bid_penalty_sec", 0)
    }

    /**
     * If no price has arrived, the price is cut from the request price; for example, a
     * requestPrice of 2.0 gives a bidPrice of 1.6.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, source: Int) {
        state = 10

        if (bidPrice < price) {
            bidPrice = price
            priceSource = source
        }
        if (bidPrice < 0.0001) {
            // Auto reduce bid price if missing bid price from server
            bidPrice = contentRequest.requestPrice * FAIL_MIN_PRICE_FACTOR
        }
        if (isDebugLogEnabled(this, 3)) {
            val currentPrice = "$" + CASUtils.formatPrice(contentRequest.requestPrice)
            val bidPrice = "$" + CASUtils.formatPrice(this.bidPrice)
            val priceSource = MediationReason.fromSource(this.priceSource).label
            debug("Won notice $currentPrice, clearing price $bidPrice from $priceSource", 3)
        }
        if (settings().getBooleanParameter("bid_track", false))
            contentRequest.trackEvent(BID_EVENT_WON)
    }

    override fun noticeLoss(reason: Int, price: Double, source: Int) {
        if (bidPrice < price) {
            bidPrice = price
            priceSource = source
        }
        if (isDebugLogEnabled(this, 3)) {
            val label = MediationReason.fromSource(priceSource).label
            val price = "$" + CASUtils.formatPrice(bidPrice)
            debug("Loss notice reason $reason, won $label:$price", 3)
        }
        if (settings().getBooleanParameter("bid_track", false))
            contentRequest.trackEvent(BID_EVENT_LOST)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // bid_timeout is in seconds; the default of 420 gives 420000 ms.
        val timeToLive = (settings().getIntParameter("bid_timeout", DEFAULT_BID_TIMEOUT) * 1000).toLong()
        this.expiryTime = SystemClock.elapsedRealtime() + timeToLive

        val bidManager = Services.bidManager
        val message = "Time to live $timeToLive ms"
        if (isDebugLogEnabled(bidManager, 2)) {
            bidManager.debug(getSourceName() + ": " + message, 2)
        }
        val expiresAt = SystemClock.elapsedRealtime() + timeToLive
        val expiry = BidExpiry(this, expiresAt)
        synchronized(bidManager.lock) {
            // Entries are kept ordered from the latest to the earliest expiration
            var index = 0
            // The list is sorted by descending expiresAt, so the earliest expiry sits at the end.
            // For example, with [900, 500], adding 700 goes to index 1 with no reschedule, but
            // adding 300 lands last and triggers scheduleCheck. An entry equal to an existing one
            // goes before it.
            while (index < bidManager.expiries.size && bidManager.expiries[index].expiresAt > expiresAt) {
                index++
            }
            bidManager.expiries.add(index, expiry)
            if (index == bidManager.expiries.lastIndex) {
                bidManager.scheduleCheck()
            }
        }
        if (settings().getBooleanParameter("bid_track", false))
            contentRequest.trackEvent(BID_EVENT_LOAD_SUCCESS)
        // The expiry is registered before listeners hear of the load success.
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * A price below 0.01 is reported as reason 2 with price 0; any other price as reason 102 with
     * the stored price and source.
     */
    final override fun destroy() {
        if (bidPrice < 0.01)
            noticeLoss(2, 0.0, PRICE_SOURCE_UNKNOWN)
        else
            noticeLoss(102, bidPrice, priceSource)
    }

    override fun reset() {
        // The manager entry is removed only while markup is present, and this runs before the
        // markup is cleared.
        if (contentRequest.bidMarkup != null)
            Services.bidManager.remove(this)
        contentRequest.bidMarkup = null
        expiryTime = 0L
        super.reset()
    }

    open fun requestBid(mainRequest: ContentRequest, auctionId: String, floorPrice: Double) {
        this.expiryTime = 0L
        this.bidPrice = 0.0
        this.priceSource = PRICE_SOURCE_UNKNOWN
        contentRequest.bidMarkup = null

        // bid_floor is in cents: 0 forces a floor of 0, and a positive value raises the floor. For
        // example, a floorPrice of 0.537 with a bid_floor of 75 gives 0.75, while 1.239 rounds down
        // to 1.23. Any value up to 0.01 becomes 0.0 if a zero floor is allowed, otherwise 0.01.
        val minFloor = settings().getIntParameter("bid_floor", -1)
        contentRequest.requestPrice = if (minFloor == 0) 0.0 else {
            var price = floorPrice
            if (minFloor > 0) price = max(price, minFloor.toDouble() / 100.0)
            if (price > FAIL_MIN_PRICE)
                floor(price * 100.0) / 100.0
            else if (Services.isZeroFloorAllowed())
                0.0
            else FAIL_MIN_PRICE
        }
        if (settings().getBooleanParameter("bid_track", false))
            contentRequest.trackEvent(BID_EVENT_REQUEST)
    }

    /**
     * Sends the loss notice with price 0 before reporting the failure; reason codes without a
     * message of their own are shown in the generic text.
     */
    fun failBid(reason: Int) {
        val message = when (reason) {
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            7 -> "Missing ad markup"
            3 -> "Invalid Bid response"
            else -> "Invalid bid with reason $reason"
        }
        debug("Failed: $message", 3)
        state = 2
        noticeLoss(reason, 0.0, PRICE_SOURCE_UNKNOWN)
        onAdLoadFailure(contentRequest, AdError(0, message))
    }

    companion object {
        /**
         * Used as the price source whenever no real source is known.
         */
        const val PRICE_SOURCE_UNKNOWN = 33
        const val DEFAULT_BID_TIMEOUT = 420
        const val FAIL_MIN_PRICE_FACTOR = 0.8
        const val FAIL_MIN_PRICE = 0.01
        const val BID_EVENT_REQUEST = 17
        const val BID_EVENT_LOAD_SUCCESS = 18
        const val BID_EVENT_WON = 19
        const val BID_EVENT_LOST = 20
    }
}
