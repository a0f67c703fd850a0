/*
 * Runs one HTTP bid from signals to ad load. requestBid resets the bid state, then reuses cached
 * signals or asks the content request for new ones. onSignalAdSuccess stores the signals and posts
 * fetchBid to a background thread. fetchBid builds the body, posts it to endpoint and passes the
 * response to onBidResponse, which checks it and stores currentBid, price and markup before
 * loading the content. Once the auction is settled, loadAdContent sends the win notice and stores
 * the billing request, while noticeLoss sends the loss notice; both then call reset, which clears
 * auctionId, signalData and currentBid.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.source.BidSourceAdapter
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.http.DelayedHttpRequest
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

internal abstract class HttpBidAd(
    data: MediationData,
    request: ContentRequest,
    val endpoint: String
) : BidAd(data, request), MediationAdSignalCallback {

    /**
     * Given by requestBid and used for two things: parseBid builds the bid with it, and
     * loadAdContent sets it as the cas_bid_auction_id parameter.
     */
    var auctionId = ""
    /**
     * Holds a value only after a response passes parsing; while it is null, noticeLoss returns
     * without sending anything.
     */
    var currentBid: BidResponse? = null
    /**
     * Reused by requestBid when it is non-empty and the cache_signals setting is 1; otherwise
     * requestBid clears it before asking for new signals.
     */
    var signalData = ""

    /**
     * Read from the current bid rather than from the loaded ad as in BidAd; any value assigned is
     * discarded.
     */
    override var creativeId: String?
        get() = currentBid?.getCreativeID()
        @Suppress("UNUSED_PARAMETER") set(value) {

        }

    /**
     * Always reports 1 and ignores assignments; final, so subclasses cannot change it.
     */
    final override var revenuePrecision: Int
        get() = 1
        @Suppress("UNUSED_PARAMETER") set(value) {

        }

    /**
     * BidAd first raises bidPrice to the clearing price, so each notice URL below is built from
     * the final price.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, source: Int) {
        super.loadAdContent(request, price, source)
        currentBid?.let { bid ->
            bid.createWinNoticeUrl(bidPrice)?.let {
                // The win notice runs at once with no delay.
                DelayedHttpRequest(createRequestBuilder(it), this, 0).run()
            }
            // The billing request is only stored as the cas_bid_bill parameter with a 2000 ms
            // delay; it is not run here.
            bid.createBillingUrl(bidPrice)?.let {
                this.debug("Create billing url: $it", 2)
                request.setParameter(
                    "cas_bid_bill",
                    DelayedHttpRequest(createRequestBuilder(it), this, 2000)
                )
            }
            request.setParameter("cas_bid_crid", creativeId)
            // Macros in the markup are filled with the requested price and the clearing price
            // before the content loads.
            contentRequest.bidMarkup?.let {
                (request as ContentRequest).bidMarkup =
                    bid.applyMacros(it, contentRequest.requestPrice, price, "")
            }
        }
        request.setParameter("cas_bid_auction_id", auctionId)
        val adContentRequest = request as ContentRequest
        adContentRequest.data = data
        // load_timeout is in seconds; the default of 50 gives 50000 ms.
        val timeout = settings().getIntParameter("load_timeout", 50) * 1000
        // Any job the request already holds is cancelled before the new timeout runnable is
        // posted.
        adContentRequest.cancelJob()
        CASHandler.post(timeout, adContentRequest)
        request.loadAdContent()
        // Once this reset clears currentBid, a later noticeLoss returns without doing anything.
        reset()
    }

    /**
     * Does nothing when there is no bid or losses are blocked; otherwise BidAd updates the price
     * first, so the loss URL carries the best known price.
     */
    override fun noticeLoss(reason: Int, price: Double, source: Int) {
        val bid = currentBid ?: return
        if (isLossBlocked()) {
            debug("Operation Notice Loss not applied", 3)
            return
        }
        super.noticeLoss(reason, price, source)
        bid.createLossNoticeUrl(reason, bidPrice)?.let {
            DelayedHttpRequest(createRequestBuilder(it), this, 0).run()
        }
        reset()
    }

    final override fun onSignalAdFailure(error: AdError) {
        // An error with code 0 becomes success with empty signals when empty_signals is 1; the
        // default for that setting depends on the platform code.
        if (error.code == 0) {
            val settings = data.settingsProvider.settings()
            val defaultForEmptySignals = when (settings.platformCode) {
                15,
                19,
                24,
                25 -> 1
                else -> 0
            }
            if (settings.getIntParameter("empty_signals", defaultForEmptySignals) == 1) {
                debug("Apply empty signal data", 2)
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(contentRequest, error)
    }

    /**
     * Registers as a load callback and stamps requestTime before the bid request is sent on the IO
     * thread.
     */
    override fun onSignalAdSuccess(signals: String) {
        signalData = signals
        contentRequest.addLoadCallback(this)
        contentRequest.requestTime = System.currentTimeMillis()
        CASHandler.postIO {
            // Call by Background Thread
            fetchBid(this)
        }
    }

    /**
     * Clears the local state first; super.reset then removes the bid from the bid manager while
     * markup is still set, and clears the markup.
     */
    final override fun reset() {
        auctionId = ""
        signalData = ""
        currentBid = null
        super.reset()
    }

    /**
     * The default ignores the raw body and takes the markup only from the bid.
     */
    open fun extractMarkup(bid: BidResponse, body: String): String? = getAdMarkup(bid)

    open fun getAdMarkup(bid: BidResponse): String? {
        val adm = bid.getAdm()
        // An empty adm becomes null, which onBidResponse turns into failBid(7).
        return if (adm.isEmpty()) null else adm
    }

    abstract fun buildRequestBody(): String?

    open fun isStandardBid(): Boolean = this !is BidSourceAdapter

    /**
     * Used for the bid request and for every notice URL; the device user agent and country headers
     * are added only when those values are known.
     */
    open fun createRequestBuilder(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "CAS/4.5 (+https://adsdk.example/mediation)")

        Services.deviceInfo.userAgent?.let {
            builder.addHeader("X-Device-User-Agent", it)
        }

        Services.geoInfo.countryCode?.let {
            builder.addHeader("X-Country-Code", it)
        }

        return builder
    }

    final override fun requestBid(mainRequest: ContentRequest, auctionId: String, floorPrice: Double) {
        // Fails before any state changes, so an earlier bid stays as it was.
        if (endpoint.isEmpty()) {
            // Configuration error
            onAdLoadFailure(contentRequest, AdError(AdError.CONFIGURATION_CODE, "Endpoint not set"))
            return
        }

        super.requestBid(mainRequest, auctionId, floorPrice)

        job = null
        currentBid = null
        state = 10
        this.auctionId = auctionId
        contentRequest.bind(mainRequest)

        if (signalData.isNotEmpty() &&
            data.settingsProvider.settings().getIntParameter("cache_signals", 0) == 1
        ) {
            debug("Apply signal data from cache", 2)
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            contentRequest.requestSignals(this)
            contentRequest.fetchSignals()
        }
    }

    /**
     * The body is read before the status check, so error messages can include it. A 404 gives
     * AdError code 10; a 503 gives code 0.
     */
    open fun onBidResponse(response: Response) {
        try {
            val body = HttpUtils.readBody(response)
            val code = response.code()
            if (code == 204) {
                contentRequest.onFailure(AdError.NO_FILL)
                return
            }
            if (code != 200) {
                val isClientError = code >= 400 && code < 500
                contentRequest.onFailure(
                    AdError(
                        if (isClientError) AdError.CONFIGURATION_CODE else 0,
                        "Invalid Bid request $code $body"
                    )
                )
                return
            }
            if (body.isNullOrEmpty()) {
                debug("Bid Response with empty json body", 2)
                contentRequest.onFailure(AdError.NO_FILL)
                return
            }
            CASUtils.logDebug(this, "Response", body)
            // A body that is valid JSON but not an object throws a ClassCastException here, and
            // the catch turns it into a ContentException.
            val json = JSONTokener(body).nextValue() as JSONObject
            val bid = CASUtils.parseBid(json, auctionId)
            if (bid == null) {
                // Maps the no-bid reason code to a message; a missing nbr reads as 0 and gives "No
                // bid".
                val message = when (json.optInt("nbr")) {
                    1 -> "Technical Error"
                    2 -> "Invalid Request"
                    3 -> "Known Web Spider"
                    4 -> "Suspected Non-Human Traffic"
                    5 -> "Cloud, Data center, or Proxy IP"
                    6 -> "Unsupported Device"
                    7 -> "Blocked Publisher or Site"
                    8 -> "Unmatched User"
                    9 -> "Daily Reader Cap Met"
                    10 -> "Daily Domain Cap Met"
                    else -> "No bid"
                }
                contentRequest.onFailure(AdError(0, message))
                return
            }
            currentBid = bid
            contentRequest.requestPrice = bid.getPrice()
            // A price of 0.0 becomes 1.0 when a zero floor is allowed; otherwise it fails with
            // reason 9.
            if (contentRequest.requestPrice < 0.0001) {
                if (Services.isZeroFloorAllowed()) {
                    contentRequest.requestPrice = 1.0
                } else {
                    failBid(9)
                    return
                }
            }
            contentRequest.bidMarkup = extractMarkup(bid, body)
            if (contentRequest.bidMarkup.isNullOrEmpty()) {
                failBid(7)
                return
            }
            // An empty currency is accepted; any currency other than USD is rejected.
            if (bid.getCurrency().isNotEmpty() && bid.getCurrency() != "USD") {
                failBid(10)
                return
            }
            // Content loads only after the price, markup and currency checks all pass.
            contentRequest.load(this, null)
        } catch (throwable: Throwable) {
            onBidError(throwable)
        }
    }

    /**
     * Connection failures and timeouts map to NO_CONNECTION. SSL and no-route errors keep only the
     * class name, other IOExceptions keep their text, and anything else is wrapped in a
     * ContentException.
     */
    fun onBidError(throwable: Throwable) {
        // Call by Background Thread
        if (Services.isDebugNetwork() && throwable is IOException) {
            this.debug("(D) Network error " + Log.getStackTraceString(throwable), 3)
        }
        val error = when (throwable) {
            is UnknownHostException,
            is ConnectException,
            is InterruptedIOException,
            is TimeoutException,
            -> AdError.NO_CONNECTION
            is SSLException,
            is NoRouteToHostException,
            -> AdError(0, throwable.javaClass.simpleName)
            is IOException -> AdError(0, throwable.toString())
            else -> ContentException("Fetch bid failed", throwable)
        }
        contentRequest.onFailure(error)
    }

    companion object {
        /**
         * Catches exceptions from buildRequestBody and from the HTTP call; onBidResponse catches
         * its own parsing errors.
         */
        fun fetchBid(ad: HttpBidAd) {
            // Called By Background Thread
            try {
                ad.debug("Fetch bid", 3)

                val body = ad.buildRequestBody()
                val builder = ad.createRequestBuilder(ad.endpoint)
                HttpUtils.applyBody(builder, body, ad.isStandardBid())
                ad.onBidResponse(HttpUtils.execute(builder, ad))
            } catch (throwable: Throwable) {
                ad.onBidError(throwable)
            }
        }
    }
}
