package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log
import androidx.annotation.RestrictTo
import com.velvovik.adapters.google.wrapper.AdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.cleversolutions.ads.AdNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequestBuilder
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.velvovik.mediation.debug
import org.json.JSONStringer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@RestrictTo(RestrictTo.Scope.LIBRARY)
object RequestRegistry {

    private val requestCounter = AtomicInteger()
    private val pendingRequests = ConcurrentHashMap<Int, PendingRequest>()

    val internalError = AdError(0, "Internal", "com.velvovik")

    var baseCode: Int = 1000

    fun extractNetworkName(bidderClassName: String): String {
        var name = bidderClassName.substringAfterLast('.')
        name = name.removeSuffix("Adapter")
        name = name.removeSuffix("Mediation")
        return name
    }

    fun registerRequest(
        request: MediationAdUnitRequest,
        builder: BaseRequestBuilder
    ): PendingRequest {
        val adSize = if (request.format.isAdView)
            request.forBannerAd().adSize
        else null

        val code = requestCounter.incrementAndGet()
        val pending = PendingRequest(code, request.format, adSize)
        pendingRequests[code] = pending
        val bundle = Bundle()
        bundle.putInt("cas_core_code", code)
        builder.putAdSourceExtrasBundle(CASBridge::class.java, bundle)
        return pending
    }

    fun findRequest(config: MediationAdConfiguration): PendingRequest? {
        val code = config.mediationExtras.getInt("cas_core_code", -1)
        return pendingRequests[code]
    }

    private fun removeRequest(code: Int): PendingRequest? {
        return pendingRequests.remove(code)
    }

    fun MediationAdBase.buildMediationResponse(
        loader: AdLoader,
        info: ResponseInfo,
        request: MediationAdUnitRequest
    ): AdWrapper? {
        val pending = loader.pendingRequest
        if (pending == null) {
            creativeId = info.responseId
            sourceId = if (request.unitId.startsWith('/')) 30 else 0
            unitId = request.unitId
            revenuePrecision = if (request.bidResponse == null) 2 else 1
            return null
        }

        info.checkResponse(request)

        loader.pendingRequest = null
        val sourceId = info.resolveAdapterId()
        this.sourceId = sourceId
        removeRequest(pending.code)
        val availableWrapper = pending.getWrapper(sourceId)
        if (availableWrapper != null) {
            information = availableWrapper.information
            if (MediationAdFactory.isDevLogsEnabled) {
                val sourceInfo = info.loadedAdSourceResponseInfo
                if (sourceInfo != null) {
                    val credentials = sourceInfo.credentials
                    val rate = credentials.getString("label")
                        ?.toDoubleOrNull()
                    if (rate != null) {
                        if (costPerMille > 0.01 && costPerMille < rate - 0.005) {
                            request.debug(
                                "(D) Invalid Mediation logic. Ad loaded price $costPerMille" +
                                        " below the floor $rate", Log.ERROR
                            )
                        }
                    }
                }
            }
            return availableWrapper
        }
        costPerMille = pending.costPerMille
        revenuePrecision = 3

        if (sourceId == 0) {
            unitId = request.unitId
            creativeId = info.responseId
        } else {
            unitId = info.getPlacementId(sourceId)
        }

        if (extras == null) {
            extras = MediationAdFactory.buildExtras(
                sourceId,
                if (sourceId == 0) request.unitLabel else "Lost",
                ""
            )
        }
        return null
    }

    private fun ResponseInfo.checkResponse(request: MediationAdUnitRequest) {
    }

    private fun ResponseInfo.resolveAdapterId(): Int {
        return try {
            val clazz = adapterClassName ?: return 0
            // Ads served through the custom event adapter or this bridge itself
            if (clazz.endsWith("CustomEventAdapter") || clazz == CASBridge::class.java.name)
                return 33

            val networkId = resolveNetworkId(clazz)
            if (networkId == AdNetwork.UNKNOWN)
                Log.e("", "Loaded ad with no match name: $clazz")
            networkId
        } catch (ignored: Throwable) {
            AdNetwork.UNKNOWN
        }
    }

    fun resolveNetworkId(adapterClassName: String): Int {
        return when (val name = extractNetworkName(adapterClassName)) {
            "Fyber" -> 11
            else -> AdNetwork.getAdapterId(name)
        }
    }

    // Reads the placement from the credential key used by each network id
    private fun ResponseInfo.getPlacementId(networkId: Int): String {
        val loadedAdSourceResponseInfo = loadedAdSourceResponseInfo ?: return "null"
        val credentials = loadedAdSourceResponseInfo.credentials
        return when (networkId) {
            1 -> credentials.getString("placementID")
            14 -> credentials.getString("instanceId")
            3 -> credentials.getString("adLocation")
            4 -> credentials.getString("zoneId")
            5 -> credentials.getString("zone_id")
            23 -> credentials.getString("ad_unit_id")
            24 -> credentials.getString("placementid")
            9 -> credentials.getString("placement_id") ?: credentials.getString("pubid")
            10 -> credentials.getString("placementid")
            11 -> credentials.getString("spotId")
            else -> null
        } ?: "null"
    }

    fun applyNativeOptions(
        request: MediationMutableAdUnitRequest,
        configuration: MediationNativeAdConfiguration
    ) {
        val options = configuration.nativeAdOptions
        if (options != null) {
            request.adChoicesPlacement = options.adChoicesPlacement
            val videoOptions = options.videoOptions
            if (videoOptions != null) {
                request.videoMuted = videoOptions.startMuted
            }
        }
    }

    fun bundleToJson(bundle: Bundle): String {
        val builder = JSONStringer()
        builder.`object`()
        for (key in bundle.keySet()) {
            val value: Any? = bundle[key]
            builder.key(key).value(value)
        }
        builder.endObject()
        return builder.toString()
    }
}
