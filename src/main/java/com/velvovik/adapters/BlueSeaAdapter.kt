/*
 * Connects the mediation layer to the BlueSea SDK for setup, privacy, bid tokens and ad loading.
 * initAds may replace the default mediation info, applies privacy, then starts the SDK with this
 * object as listener, so onInitialized or onInitFailed completes initRequest. collectSignals
 * returns the SDK token once the SDK is initialized. Bids and direct loads both end in the three
 * loadAd overloads, which attach mediationInfo and build for the bid response when there is one.
 */
package com.velvovik.adapters

import com.blueseasx.sdk.AdActivity
import com.blueseasx.sdk.BSXAdView
import com.blueseasx.sdk.BlueseasxSDK
import com.blueseasx.sdk.Consent
import com.blueseasx.sdk.MediationInfo
import com.blueseasx.sdk.ad.banner.BannerAdRequest
import com.blueseasx.sdk.ad.interstitial.InterstitialAdRequest
import com.blueseasx.sdk.ad.reward.RewardVideoAdRequest
import com.velvovik.adapters.bluesea.BlueSeaBannerLoader
import com.velvovik.adapters.bluesea.BlueSeaFullScreenLoader
import com.velvovik.adapters.bluesea.BlueSeaErrorMapper
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class BlueSeaAdapter : MediationRtbAdapter(), BlueseasxSDK.OnInitListener {

    /**
     * Attached to every ad request built below; it starts as CAS with the CAS SDK version and this
     * adapter version, and only initAds replaces it, so loads made before initAds carry the
     * default.
     */
    private var mediationInfo = MediationInfo("CAS", CAS.getSDKVersion(), ADAPTER_VERSION)

    companion object {
        const val ADAPTER_VERSION = "1.9.0.1"
    }

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    override fun getMinSDKVersion(): String = "1.9.0"

    override fun getSDKVersion(): String = BlueseasxSDK.getVersionName()

    override fun getActivityClass(): Class<*> = AdActivity::class.java

    override fun supportBidding(): Int {
        // Bit flags of the formats supported for bidding
        return 1063
    }

    override fun isInitialized(): Boolean {
        return BlueseasxSDK.isInitialized()
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Without an app ID the method returns before the SDK is started.
        val appID = request.requireAppID() ?: return
        // The SDK version falls back to the CAS version when cas_mediation_sdk_ver is absent.
        request.getStrParameter("cas_mediation")?.let {
            mediationInfo = MediationInfo(
                it,
                request.getStrParameter("cas_mediation_sdk_ver") ?: CAS.getSDKVersion(),
                getAdapterVersion()
            )
        }
        // Privacy is applied before init, so the SDK starts with these flags already set.
        onUserPrivacyChanged(request.privacy)
        BlueseasxSDK.init(request.context, appID, this)
    }

    override fun onInitialized() {
        initRequest.onSuccess()
    }

    override fun onInitFailed(code: Int, message: String?) {
        initRequest.onFailure(BlueSeaErrorMapper.map(code, message))
    }

    /**
     * Each flag is sent only when not null, so an unknown value changes nothing. CCPA and COPPA
     * are sent negated: an opt-out of sale of true becomes false, and COPPA applying true becomes
     * false.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        val context = initRequest.context
        privacy.hasConsent(78)?.let {
            BlueseasxSDK.setUserConsent(context, Consent.GDPR, it)
        }
        privacy.isOptOutSaleUS?.let {
            BlueseasxSDK.setUserConsent(context, Consent.CCPA, !it)
        }
        privacy.isAppliesCOPPA?.let {
            BlueseasxSDK.setUserConsent(context, Consent.COPPA, !it)
        }
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // Without a started SDK the request fails at once and getToken is not called.
        if (!isInitialized()) {
            request.onFailure(AdError.NOT_INITIALIZED)
            return
        }

        val tokenResult = BlueseasxSDK.getToken()
        val error = tokenResult.error
        // An SDK error wins over any token in the same result.
        if (error != null) {
            request.onFailure(BlueSeaErrorMapper.map(error))
            return
        }

        val token = tokenResult.token
        // A null, empty or whitespace-only token is reported as AdError(0).
        if (!token.isNullOrBlank()) {
            request.onSuccess(token)
        } else {
            request.onFailure(AdError(0))
        }
    }

    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        // Ad view formats are checked first, so every banner-type format goes to the banner
        // overload; interstitial and rewarded formats are cast to their requests, and other
        // formats go to the base class.
        if (request.format.isAdView) {
            return loadAd(request as MediationBannerAdRequest)
        }
        return when (request.format) {
            MediationAdFormat.INTERSTITIAL -> loadAd(request as MediationInterstitialAdRequest)
            MediationAdFormat.REWARDED -> loadAd(request as MediationRewardedAdRequest)
            else -> super.fetchAdBid(request)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Size id 3 is left to the base implementation instead of a BSXAdView.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        val adView = BSXAdView(request.context)
        adView.layoutParams = request.createAdLayout()
        val loader = BlueSeaBannerLoader(request, adView)
        // The loader is registered before loadAd so it receives every callback of this load.
        adView.setAdViewListener(loader)
        // With a bid response the request is built for that bid; otherwise only the unit id is
        // used.
        val builder = request.bidResponse?.let {
            BannerAdRequest.Builder(request.unitId, it)
        } ?: BannerAdRequest.Builder(request.unitId)
        builder.setMediationInfo(mediationInfo)
        adView.loadAd(builder.build())
        return loader
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        val loader = BlueSeaFullScreenLoader(request)
        val builder = request.bidResponse?.let {
            InterstitialAdRequest.Builder(request.unitId, it)
        } ?: InterstitialAdRequest.Builder(request.unitId)
        builder.setMediationInfo(mediationInfo)
        // The loader gets the load callbacks and is returned before the load completes.
        BlueseasxSDK.loadInterstitialAd(builder.build(), loader)
        return loader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val loader = BlueSeaFullScreenLoader(request)
        val builder = request.bidResponse?.let {
            RewardVideoAdRequest.Builder(request.unitId, it)
        } ?: RewardVideoAdRequest.Builder(request.unitId)
        builder.setMediationInfo(mediationInfo)
        BlueseasxSDK.loadRewardVideoAd(builder.build(), loader)
        return loader
    }
}
