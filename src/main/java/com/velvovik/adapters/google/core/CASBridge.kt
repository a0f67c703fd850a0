package com.velvovik.adapters.google.core

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

@androidx.annotation.Keep
class CASBridge : Adapter() {

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    ) {
        callback.onInitializationSucceeded()
    }

    override fun getSDKVersionInfo(): VersionInfo {
        val parts = CAS.getSDKVersion().substringBefore('-').split(".")
        return if (parts.size >= 3) {
            VersionInfo(
                parts[0].toInt(),
                parts[1].toInt(),
                parts[2].toInt()
            )
        } else VersionInfo(0, 0, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        val version = "1.6.0.0"
        val parts = version.substringBefore('-').split(".")
        return if (parts.size >= 4) {
            VersionInfo(
                parts[0].toInt(),
                parts[1].toInt(),
                parts[2].toInt() * 100 + parts[3].toInt()
            )
        } else VersionInfo(0, 0, 0)
    }

    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        loadAd(adConfiguration, callback)
    }

    override fun loadNativeAdMapper(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
        loadAd(adConfiguration, callback)
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        loadAd(adConfiguration, callback)
    }

    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        loadAd(adConfiguration, callback)
    }

    override fun loadAppOpenAd(
        adConfiguration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        loadAd(adConfiguration, callback)
    }

    private fun loadAd(
        config: MediationAdConfiguration,
        callback: MediationAdLoadCallback<*, *>
    ) {
        val request = RequestRegistry.findRequest(config)
        if (request != null) {
            request.loadAd(config, callback)
        } else {
            callback.onFailure(AdError(10, "Invalid load state", "com.velvovik"))
        }
    }
}
