/*
 * The ad that the bridge gives Google's mediation for a pending request, in every format.
 */
package com.velvovik.adapters.google.wrapper

import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.NativeAdMapper

/** [information] describes the served line, as the JSON of its server parameters. */
class AdWrapper(val information: String) : NativeAdMapper(), MediationBannerAd,
    MediationInterstitialAd, MediationRewardedAd, MediationAppOpenAd
