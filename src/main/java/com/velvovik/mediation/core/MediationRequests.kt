/*
 * The requests that the mediation hands to a network adapter. One class of the program,
 * ContentRequest, implements the unit request types together.
 */
package com.velvovik.mediation.core

import android.content.Context
import android.view.ViewGroup
import com.cleversolutions.ads.AdError

/** A request to load one ad of [format] from the network's [unitId]. */
interface MediationAdUnitRequest {
    val context: Context
    val format: MediationAdFormat
    val unitId: String
    val unitLabel: String
    /** The bid markup to load, or null for a load without a bid. */
    val bidResponse: String?

    fun onSuccess(ad: MediationAd)
    fun onFailure(error: AdError)
    fun forBannerAd(): MediationBannerAdRequest
}

interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSizeId: Int
    val adSize: MediationAdSize

    /** Layout parameters of the ad view in pixels. */
    fun createAdLayout(): ViewGroup.LayoutParams
}

interface MediationInterstitialAdRequest : MediationAdUnitRequest

interface MediationRewardedAdRequest : MediationAdUnitRequest

interface MediationNativeAdRequest : MediationAdUnitRequest

/** A unit request of any format that asks the network for a bid. */
interface MediationAdBidRequest : MediationAdUnitRequest

interface MediationMutableAdUnitRequest : MediationAdUnitRequest {
    var adChoicesPlacement: Int
    var videoMuted: Boolean
}

/** The request of a won bid, whose content is loaded through the network adapter. */
interface MediationAdContentRequest : MediationAdUnitRequest, MediationParameters {
    fun loadAdContent()
}

/** Asks a network adapter for the signals of a bid request. */
interface MediationAdSignalRequest {
    val context: Context

    fun onSuccess(token: String)
    fun onFailure(error: AdError)
}
