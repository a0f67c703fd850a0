/*
 * The jobs of CASBridge and RequestRegistry, driven as Google's mediation drives them.
 */
package com.velvovik.adapters.google

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdOptions
import com.google.android.gms.ads.mediation.VideoOptions
import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequestBuilder
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.velvovik.Recorder
import com.velvovik.adapters.MolocoAdapter
import com.velvovik.adapters.google.core.AdLoader
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.adapters.google.core.RequestRegistry.buildMediationResponse
import com.velvovik.adapters.google.wrapper.AdWrapper
import com.velvovik.context
import com.velvovik.internal.content.ContentRequest
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.unitRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives CASBridge and RequestRegistry the way Google's mediation would: a ContentRequest is
 * registered into a request builder, the extras stored under CASBridge are handed back in a load
 * configuration, and the bridge answers Google's load callback. The callback helper replaces the
 * shared last recorder on every call, so assertions read the outcome of the most recent load.
 * Further tests build mediation responses on an AdLoader with or without a pending registered
 * request, and check network id resolution, native options and Bundle-to-JSON writing.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleBridgeTest {
    private val bridge = CASBridge()

    /** Google's load callback, recording what the bridge answers. */
    private class LoadCallback : MediationAdLoadCallback<Any, Any> {
        // Holds what the bridge gave on success; onSuccess returns a fresh object as the ad's
        // event callback, which these tests never use.
        var ad: Any? = null
        var error: AdError? = null
        override fun onSuccess(ad: Any): Any {
            this.ad = ad
            return Any()
        }
        override fun onFailure(error: AdError) {
            this.error = error
        }
    }

    /**
     * MolocoAdapter only serves as the network behind the ContentRequest, and its Recorder goes
     * unread, since these tests read the bridge's answers instead.
     */
    private fun request(format: MediationAdFormat, bid: String? = null, unitId: String = "unit-1"): ContentRequest =
        unitRequest(MolocoAdapter(), format, Recorder(), bid, unitId)

    /** Registers [request] and gives the mediation extras that Google would hand the bridge. */
    private fun register(request: ContentRequest): Bundle {
        // getValue throws when registerRequest stored no extras under CASBridge, so a missing
        // registration fails the test here.
        val builder = BaseRequestBuilder()
        RequestRegistry.registerRequest(request, builder)
        return builder.adSourceExtras.getValue(CASBridge::class.java)
    }

    /**
     * Builds a server-parameters Bundle of string pairs; it is empty when called with none.
     */
    private fun server(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun initializeSucceeds() {
        // The flag is checked right after initialize with no waiting, so success must be reported
        // before initialize returns.
        var succeeded = false
        bridge.initialize(context, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() {
                succeeded = true
            }
        }, emptyList())
        assertTrue(succeeded)
    }

    @Test
    fun versionsComeFromVersionStrings() {
        // Versions are compared as three-part VersionInfo values: 4.5.0 for the SDK and 1.6.0 for
        // the bridge.
        assertEquals(VersionInfo(4, 5, 0), bridge.getSDKVersionInfo())
        assertEquals(VersionInfo(1, 6, 0), bridge.getVersionInfo())
    }

    @Test
    fun eachLoadReachesRegisteredRequest() {
        // Each entry pairs a format with the bridge method Google calls for it, native through
        // loadNativeAdMapper; each load gets a fresh callback.
        val loads = listOf<Pair<MediationAdFormat, (Bundle) -> Unit>>(
            MediationAdFormat.BANNER to { e -> bridge.loadBannerAd(MediationBannerAdConfiguration(context, server(), e), callback()) },
            MediationAdFormat.INTERSTITIAL to { e -> bridge.loadInterstitialAd(MediationInterstitialAdConfiguration(context, server(), e), callback()) },
            MediationAdFormat.REWARDED to { e -> bridge.loadRewardedAd(MediationRewardedAdConfiguration(context, server(), e), callback()) },
            MediationAdFormat.NATIVE to { e -> bridge.loadNativeAdMapper(MediationNativeAdConfiguration(context, server(), e, null), callback()) },
            MediationAdFormat.APP_OPEN to { e -> bridge.loadAppOpenAd(MediationAppOpenAdConfiguration(context, server(), e), callback()) }
        )
        for ((format, load) in loads) {
            // Registering and loading in the same format lets the bridge find the request and
            // answer with an AdWrapper.
            load(register(request(format)))
            assertTrue(format.name, last.ad is AdWrapper)
        }
    }

    @Test
    fun unknownOrMismatchedRequestFails() {
        // Extras with no registered request make the bridge fail with code 10 and the message
        // Invalid load state.
        bridge.loadInterstitialAd(MediationInterstitialAdConfiguration(context, server(), Bundle()), callback())
        assertEquals(10, last.error!!.code)
        assertEquals("Invalid load state", last.error!!.message)
        // A rewarded registration loaded as interstitial fails with RequestRegistry's shared
        // internalError, checked by identity.
        val extras = register(request(MediationAdFormat.REWARDED))
        bridge.loadInterstitialAd(MediationInterstitialAdConfiguration(context, server(), extras), callback())
        assertSame(RequestRegistry.internalError, last.error)
    }

    @Test
    fun buildsResponseWithoutPendingRequest() {
        val ad = AdLoader()
        val info = ResponseInfo("resp-1", null, null)
        // With no pending request the result is null and the ad is filled from the ResponseInfo
        // alone: the response id becomes the creative id, with source id 30 and revenue precision
        // 2.
        assertNull(ad.buildMediationResponse(ad, info, request(MediationAdFormat.INTERSTITIAL, unitId = "/123/unit")))
        assertEquals("resp-1", ad.creativeId)
        assertEquals(30, ad.sourceId)
        assertEquals(2, ad.revenuePrecision)
    }

    @Test
    fun buildsResponseFromBridgeWrapper() {
        val request = request(MediationAdFormat.INTERSTITIAL)
        val ad = AdLoader()
        ad.pendingRequest = RequestRegistry.registerRequest(request, BaseRequestBuilder())
        // The pending request's code is what ties Google's extras back to the registration;
        // cas_core_code carries it in the Bundle the bridge loads from.
        val extras = Bundle().apply { putInt("cas_core_code", ad.pendingRequest!!.code) }
        // The label server parameter 1.5 given to this load later shows up in the ad's information
        // JSON.
        bridge.loadInterstitialAd(MediationInterstitialAdConfiguration(context, server("label" to "1.5"), extras), callback())
        val info = ResponseInfo("resp-2", CASBridge::class.java.name, null)
        // A response naming CASBridge's class as adapter makes the build return the wrapper the
        // bridge gave Google, and sets source id 33.
        val wrapper = ad.buildMediationResponse(ad, info, request)
        assertSame(last.ad, wrapper)
        assertEquals(33, ad.sourceId)
        assertEquals("1.5", JSONObject(ad.information!!).getString("label"))
        // Building the response uses up the registration: the pending request is cleared and the
        // registry no longer finds it by the same extras.
        assertNull(ad.pendingRequest)
        assertNull(RequestRegistry.findRequest(MediationInterstitialAdConfiguration(context, Bundle(), extras)))
    }

    @Test
    fun buildsResponseFromNetworkAd() {
        val request = request(MediationAdFormat.INTERSTITIAL)
        val ad = AdLoader()
        ad.pendingRequest = RequestRegistry.registerRequest(request, BaseRequestBuilder())
        // The ad source's ad_unit_id parameter becomes the ad's unit id.
        val source = AdSourceResponseInfo(server("ad_unit_id" to "mtg-42"))
        // For a network adapter class other than CASBridge the result is null and the ad takes
        // that network's source id, 23 here, with revenue precision 3 and the label Lost in its
        // extras.
        assertNull(ad.buildMediationResponse(ad, ResponseInfo("r", "com.ads.mediation.MintegralMediationAdapter", source), request))
        assertEquals(23, ad.sourceId)
        assertEquals("mtg-42", ad.unitId)
        assertEquals(3, ad.revenuePrecision)
        assertEquals("Lost", ad.extras!!.getStrParameter("label"))
    }

    @Test
    fun resolvesNetworkIds() {
        // The name is the simple class name without MediationAdapter; ids come from the class name
        // too, 11 and 1 for these two, and 32 for a class not known.
        assertEquals("AppLovin", RequestRegistry.extractNetworkName("com.x.AppLovinMediationAdapter"))
        assertEquals(11, RequestRegistry.resolveNetworkId("com.google.ads.mediation.fyber.FyberMediationAdapter"))
        assertEquals(1, RequestRegistry.resolveNetworkId("com.x.FacebookAdapter"))
        assertEquals(32, RequestRegistry.resolveNetworkId("com.x.NobodyAdapter"))
    }

    @Test
    fun appliesNativeOptions() {
        val request = request(MediationAdFormat.NATIVE)
        // The options carry ad choices placement 3 and video not muted, both copied onto the
        // request.
        val config = MediationNativeAdConfiguration(context, Bundle(), Bundle(), NativeAdOptions(3, VideoOptions(false)))
        RequestRegistry.applyNativeOptions(request, config)
        assertEquals(3, request.adChoicesPlacement)
        assertFalse(request.videoMuted)
    }

    @Test
    fun writesBundleAsJson() {
        // A string and an int in one Bundle keep their types in the JSON, so getInt reads 7 back.
        val bundle = server("a" to "x").apply { putInt("n", 7) }
        val json = JSONObject(RequestRegistry.bundleToJson(bundle))
        assertEquals("x", json.getString("a"))
        assertEquals(7, json.getInt("n"))
    }

    /**
     * Replaced by every callback call and read right after each load, which relies on the bridge
     * answering before the load method returns.
     */
    private var last = LoadCallback()

    @Suppress("UNCHECKED_CAST")
    private fun <A, C> callback(): MediationAdLoadCallback<A, C> {
        last = LoadCallback()
        return last as MediationAdLoadCallback<A, C>
    }
}
