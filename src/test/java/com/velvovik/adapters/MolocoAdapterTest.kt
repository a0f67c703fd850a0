/*
 * The jobs of MolocoAdapter, driven with the program's own requests.
 */
package com.velvovik.adapters

import com.moloco.sdk.BuildConfig
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdSize
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import com.velvovik.Recorder
import com.velvovik.collectSignals
import com.velvovik.adapters.moloco.MolocoFullScreenLoader
import com.velvovik.initAdapter
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdSize
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.unitRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks MolocoAdapter against the Moloco SDK under Robolectric, each test first initializing the
 * adapter with key-1 through the shared helper and expecting no init error. The tests pin the
 * versions, that privacy values reach MolocoPrivacy as given, that the signal token starts with
 * the key, how a banner request's size id and size flags choose a Moloco banner size, and that
 * content requests load with a bid and fail with code 10 without one.
 */
@RunWith(RobolectricTestRunner::class)
class MolocoAdapterTest {
    private val adapter = MolocoAdapter()

    @Before
    fun init() {
        // Init in @Before means every test here runs with the SDK started on key-1, which the
        // signal token then shows.
        assertNull(initAdapter(adapter, "key-1"))
    }

    @Test
    fun answersVersions() {
        assertEquals(BuildConfig.SDK_VERSION_NAME, adapter.getSDKVersion())
        // The adapter version is the minimum SDK version 4.13.0 with one more component, .0.
        assertEquals("4.13.0.0", adapter.getAdapterVersion())
        assertEquals("4.13.0", adapter.getMinSDKVersion())
    }

    @Test
    fun privacyPassesValuesUnchanged() {
        // The consent entry false and the sale opt-out true arrive in PrivacySettings unchanged,
        // and the middle value, not given here, stays null.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(mapOf(76 to false), isOptOutSaleUS = true))
        assertEquals(MolocoPrivacy.PrivacySettings(false, null, true), MolocoPrivacy.privacySettings)
    }

    @Test
    fun collectSignalsGivesToken() {
        assertTrue(collectSignals(adapter).signals!!.startsWith("key-1;CAS"))
    }

    @Test
    fun bannerSizeRules() {
        // Each check loads a banner with bid markup, waits until the request reports the loader as
        // its ad, then reads the size off the Banner that loader created.
        fun sizeFor(id: Int, size: MediationAdSize): BannerAdSize {
            val recorder = Recorder()
            val request = unitRequest(adapter, MediationAdFormat.BANNER, recorder, "bid")
            request.adSizeId = id
            request.adSize = size
            val loader = adapter.loadAd(request as MediationBannerAdRequest) as MolocoFullScreenLoader
            assertSame(loader, recorder.await().ad)
            return (loader.ad as Banner).size
        }
        val plain = MediationAdSize(320, 50)
        // Size id 2 yields MREC even with the adaptive flag; id 1 with adaptive gives an anchored
        // adaptive banner of the size's width 360, id 0 with inline an inline adaptive one of
        // width 300, and with no flags id 1 is Tablet and id 0 Standard.
        assertEquals(BannerAdSize.MREC, sizeFor(2, plain.copy(isAdaptive = true)))
        assertEquals(BannerAdSize.AnchoredAdaptive(360), sizeFor(1, MediationAdSize(360, 50, isAdaptive = true, isInline = true)))
        assertEquals(BannerAdSize.InlineAdaptive(300), sizeFor(0, MediationAdSize(300, 250, isInline = true)))
        assertEquals(BannerAdSize.Tablet, sizeFor(1, plain))
        assertEquals(BannerAdSize.Standard, sizeFor(0, plain))
    }

    @Test
    fun loadsEachFormatWithBid() {
        for (format in listOf(MediationAdFormat.INTERSTITIAL, MediationAdFormat.REWARDED, MediationAdFormat.NATIVE)) {
            val recorder = Recorder()
            // Loads go through the content request's own loadAdContent rather than by calling the
            // adapter directly.
            unitRequest(adapter, format, recorder, "bid").loadAdContent()
            assertEquals("unit-1", recorder.await().ad!!.unitId)
        }
    }

    @Test
    fun loadWithoutBidFailsBeforeMoloco() {
        // Every format but APP_OPEN, with no bid markup, an empty unit id and size id 3, is
        // expected to fail with code 10.
        for (format in MediationAdFormat.values().filter { it != MediationAdFormat.APP_OPEN }) {
            val recorder = Recorder()
            val request = unitRequest(adapter, format, recorder, unitId = "")
            request.adSizeId = 3
            request.loadAdContent()
            assertEquals(10, recorder.await().error!!.code)
        }
    }
}
