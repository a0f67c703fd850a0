/*
 * Stand-in for Google Mobile Ads' mediation API, a host SDK that no registry serves: the adapter
 * base class, the configurations, callbacks and ad types that the bridge names.
 */
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo

abstract class Adapter {
    abstract fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    )

    abstract fun getSDKVersionInfo(): VersionInfo
    abstract fun getVersionInfo(): VersionInfo
    /**
     * This is abstract here, while Google Mobile Ads gives this load and the interstitial,
     * rewarded and app-open loads default bodies that fail as unsupported.
     */
    abstract fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    )
    abstract fun loadNativeAdMapper(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    )
    abstract fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    )
    abstract fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    )
    abstract fun loadAppOpenAd(
        adConfiguration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    )
}

/**
 * Google Mobile Ads also declares onInitializationFailed in this interface, which this stub lacks.
 */
interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
}

/**
 * This class is empty here, unlike the Google Mobile Ads class, which gives the ad format and the
 * server parameters.
 */
class MediationConfiguration

open class MediationAdConfiguration(
    val context: Context,
    val serverParameters: Bundle,
    val mediationExtras: Bundle
)

class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle, mediationExtras: Bundle) :
    MediationAdConfiguration(context, serverParameters, mediationExtras)

class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle, mediationExtras: Bundle) :
    MediationAdConfiguration(context, serverParameters, mediationExtras)

class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle, mediationExtras: Bundle) :
    MediationAdConfiguration(context, serverParameters, mediationExtras)

class MediationAppOpenAdConfiguration(context: Context, serverParameters: Bundle, mediationExtras: Bundle) :
    MediationAdConfiguration(context, serverParameters, mediationExtras)

class MediationNativeAdConfiguration(
    context: Context,
    serverParameters: Bundle,
    mediationExtras: Bundle,
    val nativeAdOptions: NativeAdOptions?
) : MediationAdConfiguration(context, serverParameters, mediationExtras)

class NativeAdOptions(val adChoicesPlacement: Int, val videoOptions: VideoOptions?)

class VideoOptions(val startMuted: Boolean)

interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    fun onSuccess(ad: MediationAdT): MediationAdCallbackT
    fun onFailure(error: AdError)
}

interface MediationBannerAd
interface MediationInterstitialAd
interface MediationRewardedAd
interface MediationAppOpenAd
interface MediationBannerAdCallback
interface MediationInterstitialAdCallback
interface MediationRewardedAdCallback
interface MediationAppOpenAdCallback
interface MediationNativeAdCallback

open class NativeAdMapper
