/*
 * The base of a network adapter: versions, init, privacy, signals and the loads by format.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy

abstract class MediationAdapterBase {
    /** Set by the program before [initAds] runs. */
    lateinit var initRequest: MediationInitAdRequest

    abstract fun getAdapterVersion(): String
    abstract fun getMinSDKVersion(): String
    abstract fun getSDKVersion(): String
    abstract fun getActivityClass(): Class<*>

    /** Bit flags of the formats supported for bidding. */
    abstract fun supportBidding(): Int
    abstract fun initAds(request: MediationInitAdRequest)
    abstract fun onUserPrivacyChanged(privacy: MediationUserPrivacy)
    abstract fun collectSignals(request: MediationAdSignalRequest)

    open fun isInitialized(): Boolean = ::initRequest.isInitialized && initRequest.isSuccess

    /** The static String field [name] of [clazz], or "" when it cannot be read. */
    fun getConstValue(clazz: Class<*>, name: String): String {
        return try {
            clazz.getField(name).get(null) as String
        } catch (e: Throwable) {
            ""
        }
    }

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = notSupported(request)

    protected fun notSupported(request: MediationAdUnitRequest): MediationAdLoader? {
        request.onFailure(AdError(AdError.CONFIGURATION_CODE, "Not supported"))
        return null
    }
}

/** An adapter that loads bids by itself. */
abstract class MediationRtbAdapter : MediationAdapterBase() {
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? = notSupported(request)
}
