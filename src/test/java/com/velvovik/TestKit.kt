/*
 * Shared helpers of the tests: the app context, a recorder of load and signal results, and the
 * program's own requests for a network adapter.
 */
package com.velvovik

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.Settings
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

val context get() = RuntimeEnvironment.getApplication()

/** Records the first load or signal result. */
class Recorder : MediationAdListener, MediationAdSignalCallback {
    private val latch = CountDownLatch(1)
    var ad: MediationAd? = null
    var error: AdError? = null
    var signals: String? = null

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        this.ad = ad
        latch.countDown()
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        this.error = error
        latch.countDown()
    }

    override fun onSignalAdSuccess(signals: String) {
        this.signals = signals
        latch.countDown()
    }

    override fun onSignalAdFailure(error: AdError) {
        this.error = error
        latch.countDown()
    }

    fun await(): Recorder {
        assertTrue("no result", latch.await(5, TimeUnit.SECONDS))
        return this
    }
}

fun networkData(adapter: MediationAdapterBase, vararg settings: Pair<String, String>) =
    MediationData("Test", adapter) { Settings(0, mapOf(*settings)) }

/** A unit request of [format], its result recorded by [recorder]. */
fun unitRequest(
    adapter: MediationAdapterBase,
    format: MediationAdFormat,
    recorder: Recorder,
    bid: String? = null,
    unitId: String = "unit-1"
): ContentRequest {
    val request = ContentRequest(context, format, unitId, networkData(adapter))
    request.bidMarkup = bid
    request.addLoadCallback(recorder)
    return request
}

/** Asks [adapter] for bid signals through the program's request. */
fun collectSignals(adapter: MediationAdapterBase): Recorder {
    val recorder = Recorder()
    val request = ContentRequest(context, MediationAdFormat.BANNER, "unit-1", networkData(adapter))
    request.requestSignals(recorder)
    request.fetchSignals()
    return recorder.await()
}

/** Initializes [adapter] as the program does; returns the init error, or null on success. */
fun initAdapter(
    adapter: MediationAdapterBase,
    appId: String? = "app-1",
    privacy: MediationUserPrivacy = MediationUserPrivacy()
): AdError? {
    var answered = false
    var error: AdError? = null
    val request = MediationInitAdRequest(context, appId, privacy) {
        answered = true
        error = it
    }
    adapter.initRequest = request
    adapter.initAds(request)
    assertTrue("init did not answer", answered)
    return error
}
