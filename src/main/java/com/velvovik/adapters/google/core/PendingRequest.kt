/*
 * A load registered for the bridge: when Google's mediation calls the bridge for it, the
 * configuration of the right format is answered with an AdWrapper.
 */
package com.velvovik.adapters.google.core

import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.velvovik.adapters.google.wrapper.AdWrapper
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdSize

class PendingRequest(
    val code: Int,
    val format: MediationAdFormat,
    val adSize: MediationAdSize?
) {
    /** The floor of the served line, from its "label" server parameter. */
    var costPerMille = 0.0
    private var wrapper: AdWrapper? = null

    fun loadAd(config: MediationAdConfiguration, callback: MediationAdLoadCallback<*, *>) {
        val configFormat = when (config) {
            is MediationBannerAdConfiguration -> MediationAdFormat.BANNER
            is MediationInterstitialAdConfiguration -> MediationAdFormat.INTERSTITIAL
            is MediationRewardedAdConfiguration -> MediationAdFormat.REWARDED
            is MediationNativeAdConfiguration -> MediationAdFormat.NATIVE
            is MediationAppOpenAdConfiguration -> MediationAdFormat.APP_OPEN
            else -> null
        }
        if (configFormat != format) {
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        costPerMille = config.serverParameters.getString("label")?.toDoubleOrNull() ?: 0.0
        val ad = AdWrapper(RequestRegistry.bundleToJson(config.serverParameters))
        wrapper = ad
        @Suppress("UNCHECKED_CAST")
        (callback as MediationAdLoadCallback<Any, Any>).onSuccess(ad)
    }

    /** The wrapper served to Google when the loaded source is this bridge (id 33). */
    fun getWrapper(sourceId: Int): AdWrapper? = if (sourceId == 33) wrapper else null
}
