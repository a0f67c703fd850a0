/*
 * Stand-in for the Moloco SDK, an ad service that no registry serves. It keeps only the members
 * that the adapter calls: init answers from the app key, the bid token is made from the app key,
 * the mediation name and the privacy settings, and ads are created for a unit and loaded from the
 * bid response that they are given.
 */
package com.moloco.sdk.publisher

import android.content.Context
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

object Moloco {
    private var appKey: String? = null

    fun initialize(params: MolocoInitParams, listener: MolocoInitializationListener?) {
        val success = params.appKey.isNotBlank()
        if (success) appKey = params.appKey
        listener?.onMolocoInitializationStatus(
            MolocoInitStatus(success, if (success) "Initialized" else "Invalid app key")
        )
    }

    fun getBidToken(info: MediationInfo, context: Context, listener: MolocoBidTokenListener) {
        val key = appKey
        if (key == null) {
            listener.onBidTokenResult("", MolocoAdError(MolocoAdError.SDK_NOT_INITIALIZED, "Not initialized"))
            return
        }
        listener.onBidTokenResult("$key;${info.name};${MolocoPrivacy.privacySettings}", null)
    }

    fun createMolocoBanner(
        info: MediationInfo,
        adUnitId: String,
        size: BannerAdSize,
        options: String?,
        callback: CreateAdCallback
    ) = create(adUnitId, callback) { Banner(adUnitId, size) }

    fun createInterstitial(info: MediationInfo, adUnitId: String, options: String?, callback: CreateAdCallback) =
        create(adUnitId, callback) { MolocoAd(adUnitId) }

    fun createRewardedInterstitial(info: MediationInfo, adUnitId: String, options: String?, callback: CreateAdCallback) =
        create(adUnitId, callback) { MolocoAd(adUnitId) }

    fun createNativeAd(info: MediationInfo, adUnitId: String, options: String?, callback: CreateAdCallback) =
        create(adUnitId, callback) { MolocoAd(adUnitId) }

    private fun create(adUnitId: String, callback: CreateAdCallback, factory: () -> MolocoAd) {
        when {
            appKey == null -> callback.onAdCreated(null, MolocoAdError(MolocoAdError.SDK_NOT_INITIALIZED, "Not initialized"))
            adUnitId.isBlank() -> callback.onAdCreated(null, MolocoAdError(MolocoAdError.INVALID_AD_UNIT, "Invalid ad unit"))
            else -> callback.onAdCreated(factory(), null)
        }
    }
}

data class MediationInfo(val name: String)

class MolocoAdError(val code: Int, val description: String) {
    companion object {
        const val SDK_NOT_INITIALIZED = 1
        const val INVALID_AD_UNIT = 2
        const val INVALID_BID = 3
    }
}

class MolocoInitStatus(val isSuccess: Boolean, val description: String)

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(status: MolocoInitStatus)
}

fun interface MolocoBidTokenListener {
    fun onBidTokenResult(bidToken: String, error: MolocoAdError?)
}

fun interface CreateAdCallback {
    fun onAdCreated(ad: MolocoAd?, error: MolocoAdError?)
}

interface AdLoadListener {
    fun onAdLoadSuccess(ad: MolocoAd)
    fun onAdLoadFailed(error: MolocoAdError)
}

/** A created ad, loaded from a bid response. */
open class MolocoAd(val adUnitId: String) {
    fun load(bidResponse: String, listener: AdLoadListener) {
        if (bidResponse.isBlank()) listener.onAdLoadFailed(MolocoAdError(MolocoAdError.INVALID_BID, "Invalid bid"))
        else listener.onAdLoadSuccess(this)
    }
}

class Banner(adUnitId: String, val size: BannerAdSize) : MolocoAd(adUnitId)

sealed class BannerAdSize {
    object Standard : BannerAdSize()
    object Tablet : BannerAdSize()
    object MREC : BannerAdSize()
    data class AnchoredAdaptive(val width: Int) : BannerAdSize()
    data class InlineAdaptive(val width: Int) : BannerAdSize()
}
