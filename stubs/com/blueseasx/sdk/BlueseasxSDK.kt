/*
 * Stand-in for the BlueSea SDK, an ad service that no registry serves. It keeps only the members
 * that the adapter calls: init completes through its listener, the token is made from the app id
 * and the consents given, and loads answer from the init state, unit id and bid of the request.
 */
package com.blueseasx.sdk

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.blueseasx.sdk.ad.AdRequest
import com.blueseasx.sdk.ad.banner.BannerAdRequest
import com.blueseasx.sdk.ad.interstitial.InterstitialAdRequest
import com.blueseasx.sdk.ad.reward.RewardVideoAdRequest

object BlueseasxSDK {
    interface OnInitListener {
        fun onInitialized()
        fun onInitFailed(code: Int, message: String?)
    }

    interface AdLoadListener {
        fun onAdLoaded()
        fun onAdLoadFailed(error: BSXError)
    }

    class TokenResult(val token: String?, val error: BSXError?)

    private var appId: String? = null
    private val consents = LinkedHashMap<Consent, Boolean>()

    fun getVersionName(): String = "1.9.0.4"

    fun init(context: Context, appId: String, listener: OnInitListener) {
        if (appId.isBlank()) {
            listener.onInitFailed(BSXError.INVALID_PARAMS, "Invalid app id")
            return
        }
        this.appId = appId
        listener.onInitialized()
    }

    fun isInitialized(): Boolean = appId != null

    fun setUserConsent(context: Context, consent: Consent, granted: Boolean) {
        consents[consent] = granted
    }

    fun getToken(): TokenResult {
        val id = appId ?: return TokenResult(null, notInitialized())
        val flags = consents.entries.joinToString(",") { "${it.key}=${it.value}" }
        return TokenResult("$id;$flags", null)
    }

    fun loadInterstitialAd(request: InterstitialAdRequest, listener: AdLoadListener) {
        deliver(request, listener)
    }

    fun loadRewardVideoAd(request: RewardVideoAdRequest, listener: AdLoadListener) {
        deliver(request, listener)
    }

    internal fun deliver(request: AdRequest, listener: AdLoadListener) {
        when {
            !isInitialized() -> listener.onAdLoadFailed(notInitialized())
            request.unitId.isBlank() || request.bid?.isBlank() == true ->
                listener.onAdLoadFailed(BSXError(BSXError.INVALID_PARAMS, "Invalid ad request"))
            else -> listener.onAdLoaded()
        }
    }

    private fun notInitialized() = BSXError(BSXError.NOT_INITIALIZED, "SDK is not initialized")
}

class BSXError(val code: Int, val message: String?) {
    companion object {
        const val NETWORK_ERROR = 1
        const val NO_AD = 2
        const val NOT_INITIALIZED = 3
        const val INVALID_PARAMS = 4
    }
}

enum class Consent { GDPR, CCPA, COPPA }

class MediationInfo(val name: String, val sdkVersion: String, val adapterVersion: String)

class AdActivity : Activity()

class BSXAdView(context: Context) : FrameLayout(context) {
    private var listener: BlueseasxSDK.AdLoadListener? = null

    fun setAdViewListener(listener: BlueseasxSDK.AdLoadListener) {
        this.listener = listener
    }

    fun loadAd(request: BannerAdRequest) {
        listener?.let { BlueseasxSDK.deliver(request, it) }
    }
}
