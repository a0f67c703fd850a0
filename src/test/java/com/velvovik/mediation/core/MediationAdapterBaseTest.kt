/*
 * The rules of the mediation core that the adapter jobs rest on.
 */
package com.velvovik.mediation.core

import com.moloco.sdk.BuildConfig
import com.velvovik.Recorder
import com.velvovik.adapters.MolocoAdapter
import com.velvovik.initAdapter
import com.velvovik.unitRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationAdapterBaseTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test starts with a
     * fresh adapter.
     */
    private val adapter = MolocoAdapter()

    @Test
    fun requireAppIdFailsWhenMissing() {
        assertEquals(10, initAdapter(adapter, null)?.code)
        assertFalse(adapter.isInitialized())
    }

    @Test
    fun getConstValueGivesEmptyForMissingOrOtherFields() {
        assertEquals("", adapter.getConstValue(BuildConfig::class.java, "MISSING"))
        // Kotlin gives every object a static INSTANCE field, but that field is not a constant, so
        // it must read as empty, just like an absent name.
        assertEquals("", adapter.getConstValue(BuildConfig::class.java, "INSTANCE"))
    }

    @Test
    fun baseLoadFailsAsUnsupported() {
        val banner = Recorder()
        // The as cast throws ClassCastException if the request built for BANNER is not a
        // MediationBannerAdRequest.
        adapter.loadAd(unitRequest(adapter, MediationAdFormat.BANNER, banner, "bid").apply { adSizeId = 3 } as MediationBannerAdRequest)
        val error = banner.await().error!!
        assertEquals(10, error.code)
        assertEquals("Not supported", error.message)
    }
}
