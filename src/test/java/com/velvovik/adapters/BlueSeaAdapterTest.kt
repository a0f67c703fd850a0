/*
 * The jobs of BlueSeaAdapter, driven with the program's own requests.
 */
package com.velvovik.adapters

import com.blueseasx.sdk.AdActivity
import com.blueseasx.sdk.BSXError
import com.blueseasx.sdk.BlueseasxSDK
import com.cleversolutions.ads.AdError
import com.velvovik.Recorder
import com.velvovik.collectSignals
import com.velvovik.context
import com.velvovik.adapters.bluesea.BlueSeaBannerLoader
import com.velvovik.adapters.bluesea.BlueSeaErrorMapper
import com.velvovik.initAdapter
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.unitRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks BlueSeaAdapter against the BlueSea SDK under Robolectric, using the shared helpers so
 * that init, signals and loads go through the program's own requests and a Recorder. Each test
 * starts with the SDK's appId cleared by reflection, so order inside a test matters: signals and
 * loads before initAdapter are expected to fail with NOT_INITIALIZED, and to succeed after it. The
 * other tests pin the version strings, how privacy values reach the signal token, which banner
 * size and format are refused, and how SDK error codes become AdError values.
 */
@RunWith(RobolectricTestRunner::class)
class BlueSeaAdapterTest {
    private val adapter = BlueSeaAdapter()

    /**
     * The appId field is written on the BlueseasxSDK object itself through reflection, with
     * isAccessible set so the write passes access checks.
     */
    @Before
    fun freshSdk() {
        // Each test starts as a new app process, with the SDK not yet started.
        BlueseasxSDK::class.java.getDeclaredField("appId").apply { isAccessible = true }
            .set(BlueseasxSDK, null)
    }

    @Test
    fun answersVersionsAndActivity() {
        // The adapter version is the minimum SDK version 1.9.0 with one more component, .1; only
        // the SDK version is read from the SDK at run time.
        assertEquals("1.9.0.1", adapter.getAdapterVersion())
        assertEquals("1.9.0", adapter.getMinSDKVersion())
        assertEquals(BlueseasxSDK.getVersionName(), adapter.getSDKVersion())
        assertEquals(AdActivity::class.java, adapter.getActivityClass())
    }

    @Test
    fun initStartsSdkAndReportsResult() {
        // Results go into a list rather than a flag so the order of both answers can be checked:
        // null for the success that initAds reports, then the mapped error from the later
        // onInitFailed call.
        val results = ArrayList<AdError?>()
        val request = MediationInitAdRequest(context, "app-1", MediationUserPrivacy()) { results.add(it) }
        // The mediation name and version ride on the init request as parameters; this test only
        // expects init to succeed with them set.
        request.setParameter("cas_mediation", "Unity")
        request.setParameter("cas_mediation_sdk_ver", "6.0.1")
        adapter.initRequest = request
        adapter.initAds(request)
        assertTrue(adapter.isInitialized())
        // A network failure fed in after a success still reaches the request's callback, mapped to
        // AdError.NO_CONNECTION.
        adapter.onInitFailed(BSXError.NETWORK_ERROR, "offline")
        assertEquals(listOf(null, AdError.NO_CONNECTION), results)
    }

    @Test
    fun initWithoutAppIdFailsBeforeSdk() {
        // An app id of a single space is rejected with code 10, and the SDK's own isInitialized
        // check then shows the SDK was never started.
        assertEquals(10, initAdapter(adapter, " ")?.code)
        assertFalse(BlueseasxSDK.isInitialized())
    }

    @Test
    fun privacyReachesSdkNegatedAndNullsSkipped() {
        // Init gives one consent entry as true, the US sale opt-out as true and COPPA as false;
        // the token later carries GDPR=true, CCPA=false and COPPA=true, so the last two reach the
        // SDK inverted.
        val privacy = MediationUserPrivacy(mapOf(78 to true), isOptOutSaleUS = true, isAppliesCOPPA = false)
        initAdapter(adapter, "app-1", privacy)
        // A privacy object with no values given is applied after init; because the token still
        // shows the init values, unset values leave the SDK's settings as they were.
        adapter.onUserPrivacyChanged(MediationUserPrivacy())
        val token = collectSignals(adapter).signals
        assertTrue(token, token!!.contains("GDPR=true") && token.contains("CCPA=false") && token.contains("COPPA=true"))
    }

    @Test
    fun signalsFailBeforeInitThenGiveToken() {
        // collectSignals blocks on the Recorder, so each call returns only after the adapter has
        // answered, and the two calls see the state before and after init.
        assertEquals(AdError.NOT_INITIALIZED, collectSignals(adapter).error)
        initAdapter(adapter, "app-7")
        assertTrue(collectSignals(adapter).signals!!.startsWith("app-7"))
    }

    @Test
    fun loadsEachFormatWithAndWithoutBid() {
        initAdapter(adapter)
        // Six loads, three formats each with and without bid markup; the loader fetchAdBid returns
        // must be the very object the request reports as its loaded ad, carrying the request's
        // unit id.
        for (format in listOf(MediationAdFormat.BANNER, MediationAdFormat.INTERSTITIAL, MediationAdFormat.REWARDED)) {
            for (bid in listOf(null, "markup")) {
                val recorder = Recorder()
                val loader = adapter.fetchAdBid(unitRequest(adapter, format, recorder, bid))
                assertSame(loader, recorder.await().ad)
                assertEquals("unit-1", recorder.ad!!.unitId)
            }
        }
    }

    @Test
    fun loadFailuresReachRequest() {
        val recorder = Recorder()
        val banner = unitRequest(adapter, MediationAdFormat.BANNER, recorder)
        // Before init, loadAd still returns a banner loader, while the NOT_INITIALIZED failure
        // reaches the request's callbacks.
        assertTrue(adapter.loadAd(banner as MediationBannerAdRequest) is BlueSeaBannerLoader)
        assertEquals(AdError.NOT_INITIALIZED, recorder.await().error)

        val sizeThree = Recorder()
        initAdapter(adapter)
        // With the SDK started, banner size id 3 is refused: loadAd returns null and the request
        // fails with code 10.
        val request = unitRequest(adapter, MediationAdFormat.BANNER, sizeThree).apply { adSizeId = 3 }
        assertNull(adapter.loadAd(request as MediationBannerAdRequest))
        assertEquals(10, sizeThree.await().error!!.code)

        val native = Recorder()
        // A native request sent through fetchAdBid also fails with code 10.
        adapter.fetchAdBid(unitRequest(adapter, MediationAdFormat.NATIVE, native))
        assertEquals(10, native.await().error!!.code)
    }

    @Test
    fun mapsSdkErrors() {
        // The mapper takes a code with a message, or a BSXError object; known codes map to shared
        // AdError constants, invalid params to code 10, and an unknown code such as 99 keeps the
        // SDK's message.
        assertEquals(AdError.NO_CONNECTION, BlueSeaErrorMapper.map(BSXError.NETWORK_ERROR, null))
        assertEquals(AdError.NO_FILL, BlueSeaErrorMapper.map(BSXError.NO_AD, null))
        assertEquals(AdError.NOT_INITIALIZED, BlueSeaErrorMapper.map(BSXError(BSXError.NOT_INITIALIZED, "x")))
        assertEquals(10, BlueSeaErrorMapper.map(BSXError.INVALID_PARAMS, "bad").code)
        assertEquals("boom", BlueSeaErrorMapper.map(99, "boom").message)
    }
}
