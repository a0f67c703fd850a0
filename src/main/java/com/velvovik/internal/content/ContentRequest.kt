/*
 * The one request class of the mediation. It asks a network adapter for signals, loads a unit of
 * any format through that adapter, tells its load callbacks of the result, and is the Runnable
 * that ends a load at its timeout.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdSize
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler

/**
 * Serves as the request object of a network adapter for signals and loads. requestSignals must set
 * the signal callback before fetchSignals asks the adapter. While that callback is set, the first
 * result ends the signal request; otherwise results end the load. Load results cancel this
 * object's scheduled run, the timeout, and go through load(), which hands them once to every
 * registered callback. loadAdContent sends RTB adapters to fetchAdBid and other adapters to the
 * loadAd overload of the format.
 */
class ContentRequest(
    override var context: Context,
    override var format: MediationAdFormat,
    override var unitId: String,
    var data: MediationData,
    override val unitLabel: String = ""
) : MediationBannerAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest,
    MediationNativeAdRequest, MediationAdBidRequest, MediationMutableAdUnitRequest,
    MediationAdContentRequest, MediationAdSignalRequest, Runnable {

    /** The markup of the bid to load; null loads without a bid. */
    var bidMarkup: String? = null
    var requestPrice = 0.0
    var requestTime = 0L
    override var adSizeId = 0
    /**
     * This default size stays until bind or a caller replaces it.
     */
    override var adSize = MediationAdSize(320, 50)
    override var adChoicesPlacement = 1
    override var videoMuted = true
    override val parameters = HashMap<String, Any?>()
    override val bidResponse: String?
        get() = bidMarkup

    /**
     * The signal callback is set by requestSignals and cleared by the first signal result. Whether
     * it is set decides how onFailure routes an error.
     */
    private var signalCallback: MediationAdSignalCallback? = null
    /**
     * All reads and writes of this list are guarded by the list's own lock.
     */
    private val loadCallbacks = ArrayList<MediationAdListener>()

    /** Takes the context, format and size of the request that this one bids for. */
    fun bind(mainRequest: ContentRequest) {
        // Only these four fields are copied; unitId, data and the bid markup stay this request's
        // own.
        context = mainRequest.context
        format = mainRequest.format
        adSizeId = mainRequest.adSizeId
        adSize = mainRequest.adSize
    }

    fun requestSignals(callback: MediationAdSignalCallback) {
        signalCallback = callback
    }

    fun fetchSignals() {
        // requestSignals must run first. Without it the token reaches onSuccess with no callback
        // and is ignored, and a failure is taken as a load failure.
        data.adapter.collectSignals(this)
    }

    override fun onSuccess(token: String) {
        val callback = signalCallback ?: return
        // The callback is cleared before it is called, so a second token or error is not sent to
        // it.
        signalCallback = null
        callback.onSignalAdSuccess(token)
    }

    /** Ends the signal request when one waits, else the load. */
    override fun onFailure(error: AdError) {
        val callback = signalCallback
        if (callback != null) {
            signalCallback = null
            callback.onSignalAdFailure(error)
            return
        }
        // Cancels the pending timeout before reporting, so the load is not ended a second time by
        // run.
        cancelJob()
        load(null, error)
    }

    override fun onSuccess(ad: MediationAd) {
        cancelJob()
        load(ad, null)
    }

    fun addLoadCallback(callback: MediationAdListener) {
        synchronized(loadCallbacks) {
            // Adding the same callback twice still gives it a single result.
            if (!loadCallbacks.contains(callback)) loadCallbacks.add(callback)
        }
    }

    /** Tells each load callback, once, of the loaded [ad] or of the [error]. */
    fun load(ad: MediationAd?, error: AdError?) {
        // A snapshot is taken and the list is cleared under the lock, and the callbacks are called
        // outside it. A later load() then finds the list empty, so each registration hears at most
        // one result.
        val callbacks = synchronized(loadCallbacks) {
            val list = loadCallbacks.toList()
            loadCallbacks.clear()
            list
        }
        // With both ad and error null, each callback gets a failure with code 0.
        for (callback in callbacks) {
            if (ad != null) callback.onAdLoadSuccess(this, ad)
            else callback.onAdLoadFailure(this, error ?: AdError(0))
        }
    }

    override fun loadAdContent() {
        val adapter = data.adapter
        // An RTB adapter takes the request through fetchAdBid, whatever the format.
        if (adapter is MediationRtbAdapter) {
            adapter.fetchAdBid(this)
            return
        }
        // The casts only choose the loadAd overload. APP_OPEN falls to the else branch and fails
        // with a configuration error.
        when (format) {
            MediationAdFormat.BANNER -> adapter.loadAd(this as MediationBannerAdRequest)
            MediationAdFormat.INTERSTITIAL -> adapter.loadAd(this as MediationInterstitialAdRequest)
            MediationAdFormat.REWARDED -> adapter.loadAd(this as MediationRewardedAdRequest)
            MediationAdFormat.NATIVE -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> onFailure(AdError(AdError.CONFIGURATION_CODE, "Not supported"))
        }
    }

    /** The load timeout. */
    override fun run() {
        // The timeout error takes the same onFailure path as an adapter failure.
        onFailure(AdError(0, "Timeout"))
    }

    fun cancelJob() {
        CASHandler.cancel(this)
    }

    fun trackEvent(id: Int) {
        debug("Track event $id", Log.DEBUG)
    }

    override fun forBannerAd(): MediationBannerAdRequest = this

    override fun createAdLayout(): ViewGroup.LayoutParams {
        // Converts dp to pixels, with toInt dropping fractions: 320x50 at density 2.0 gives
        // 640x100, and at density 1.5 gives 480x75.
        val density = context.resources.displayMetrics.density
        return ViewGroup.LayoutParams(
            (adSize.width * density).toInt(),
            (adSize.height * density).toInt()
        )
    }
}
