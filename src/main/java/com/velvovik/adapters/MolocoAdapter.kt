/*
 * Connects the mediation layer to the Moloco SDK, which here loads ads only from bid responses.
 * initAds may replace the default mediation info, applies privacy, then initializes Moloco with a
 * MolocoInitListener wrapping the request. collectSignals asks Moloco for a bid token through
 * MolocoTokenCallback. Each loadAd overload first requires a bid response, then creates the Moloco
 * ad with a loader that keeps that response and serves as its callback.
 */
package com.velvovik.adapters

import com.velvovik.adapters.moloco.MolocoBannerLoader
import com.velvovik.adapters.moloco.MolocoNativeLoader
import com.velvovik.adapters.moloco.MolocoFullScreenLoader
import com.velvovik.adapters.moloco.MolocoTokenCallback
import com.velvovik.adapters.moloco.MolocoInitListener
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.BuildConfig
import com.moloco.sdk.publisher.BannerAdSize
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

class MolocoAdapter : MediationAdapterBase() {

    /**
     * Passed to init, token requests and every create call; it holds only a name, CAS until
     * initAds reads cas_mediation, so it should be set before the first load.
     */
    private var mediationInfo: MediationInfo = MediationInfo("CAS")

    override fun getAdapterVersion(): String = "4.13.0.0"
    override fun getMinSDKVersion(): String = "4.13.0"
    override fun getSDKVersion(): String = getConstValue(BuildConfig::class.java, "SDK_VERSION_NAME")
    override fun getActivityClass(): Class<*> = Moloco::class.java

    override fun supportBidding(): Int {
        // Bit flags of the formats supported for bidding
        return 14383
    }

    override fun initAds(request: MediationInitAdRequest) {
        val appKey = request.requireAppID() ?: return
        request.getStrParameter("cas_mediation")?.let {
            mediationInfo = MediationInfo(it)
        }
        // Privacy is set before initialize so Moloco starts with these settings.
        onUserPrivacyChanged(request.privacy)
        Moloco.initialize(
            MolocoInitParams(request.context, appKey, mediationInfo),
            MolocoInitListener(request)
        )
    }

    /**
     * The three values go through unchanged, nulls included, in one settings object built on each
     * change.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                privacy.hasConsent(76),
                privacy.isAppliesCOPPA,
                privacy.isOptOutSaleUS
            )
        )
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        Moloco.getBidToken(mediationInfo, request.context, MolocoTokenCallback(request))
    }

    /**
     * Returns the bid response, or reports a configuration error on the request and returns null
     * so the caller stops; a load without a bid never reaches Moloco.
     */
    private fun requireBidResponse(request: MediationAdUnitRequest): String? {
        return request.bidResponse ?: run {
            request.onFailure(
                AdError(AdError.CONFIGURATION_CODE, "Moloco supports bidding load only")
            )
            null
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        val adSize = request.adSize
        // The bid check comes before the size id 3 check, so that size also fails without a bid
        // response.
        val bidResponse = requireBidResponse(request) ?: return null
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }

        // Order settles overlaps: size id 2 gives MREC even when adaptive, adaptive wins over
        // inline, and size id 1 gives Tablet only when neither applies. For example an adaptive
        // size of width 360 becomes AnchoredAdaptive(360).
        val bannerSize: BannerAdSize = when {
            request.adSizeId == 2 -> BannerAdSize.MREC
            adSize.isAdaptive -> BannerAdSize.AnchoredAdaptive(adSize.width)
            adSize.isInline -> BannerAdSize.InlineAdaptive(adSize.width)
            request.adSizeId == 1 -> BannerAdSize.Tablet
            else -> BannerAdSize.Standard
        }

        val loader = MolocoBannerLoader(request, bidResponse)
        Moloco.createMolocoBanner(
            mediationInfo,
            request.unitId,
            bannerSize,
            null,
            loader
        )
        // The same loader handed to Moloco as callback is returned, so the caller follows this
        // load through it.
        return loader
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        val loader = MolocoFullScreenLoader(request, bidResponse)
        Moloco.createInterstitial(mediationInfo, request.unitId, null, loader)
        return loader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        val loader = MolocoFullScreenLoader(request, bidResponse)
        // Rewarded ads use Moloco's rewarded interstitial but share the full-screen loader with
        // interstitials.
        Moloco.createRewardedInterstitial(mediationInfo, request.unitId, null, loader)
        return loader
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        val loader = MolocoNativeLoader(request, bidResponse)
        Moloco.createNativeAd(mediationInfo, request.unitId, null, loader)
        return loader
    }
}
