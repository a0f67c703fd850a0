/*
 * The bid jobs of HttpBidAd and the rules of BidAd, through BidSourceAdapter with MolocoAdapter
 * signals and a local HTTP server as the bid endpoint.
 */
package com.velvovik.internal.bidding

import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.Recorder
import com.velvovik.adapters.MolocoAdapter
import com.velvovik.context
import com.velvovik.initAdapter
import com.velvovik.internal.bidding.source.BidSourceAdapter
import com.velvovik.internal.content.ContentException
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.http.DelayedHttpRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.networkData
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs bid requests through BidSourceAdapter against a MockWebServer whose /bid path answers with
 * whatever bidAnswer holds, while other paths, the win, bill and loss notices, get an empty 200.
 * Before each test MolocoAdapter is started with key-1, dev logs are turned on so tracked events
 * can be read from the CAS log tag, and the shared expiry list is emptied. Tests cover a won bid
 * loading content and sending its win notice, signal caching, loss notices on loss, destroy and
 * expiry, the error each failed bid ends in, and floor rounding.
 */
@RunWith(RobolectricTestRunner::class)
class HttpBidAdTest {
    private val server = MockWebServer()
    private val adapter = MolocoAdapter()
    /**
     * The auction's own request, passed as the main request of every bid; each bid source gets its
     * separate ContentRequest.
     */
    private val mainRequest = ContentRequest(context, MediationAdFormat.INTERSTITIAL, "main", networkData(adapter))
    /**
     * Written by the test thread and read by the server's dispatcher thread; the 204 default means
     * a bid with no answer set gets no fill.
     */
    @Volatile
    private var bidAnswer = MockResponse().setResponseCode(204)

    @Before
    fun start() {
        initAdapter(adapter, "key-1")
        MediationAdFactory.isDevLogsEnabled = true
        // Drops expiries left by an earlier test, under bidManager.lock, so the expiry assertions
        // see only this test's bids.
        synchronized(Services.bidManager.lock) { Services.bidManager.expiries.clear() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.startsWith("/bid")) bidAnswer else MockResponse()
        }
        server.start()
    }

    @After
    fun stop() {
        MediationAdFactory.isDevLogsEnabled = false
        server.shutdown()
    }

    /**
     * Builds one OpenRTB-shaped bid; the AUCTION_PRICE and AUCTION_LOSS macros stay literal for
     * the bid code to fill, and the notice URLs point back at this server.
     */
    private fun bidJson(price: String = "2.5", adm: String = "markup \${AUCTION_PRICE}", cur: String = "USD") =
        MockResponse().setBody(
            """{"cur":"$cur","seatbid":[{"bid":[{"id":"b1","price":$price,"adm":"$adm","crid":"c1",
            "nurl":"${server.url("/win")}?p=${'$'}{AUCTION_PRICE}",
            "burl":"${server.url("/bill")}",
            "lurl":"${server.url("/loss")}?r=${'$'}{AUCTION_LOSS}&p=${'$'}{AUCTION_PRICE}"}]}]}"""
        )

    private fun bidAd(endpoint: String = server.url("/bid").toString(), vararg settings: Pair<String, String>): BidSourceAdapter {
        // Every bid source here has bid_track set to 1, with any further settings after it.
        val data = networkData(adapter, "bid_track" to "1", *settings)
        return BidSourceAdapter(data, ContentRequest(context, MediationAdFormat.INTERSTITIAL, "unit-1", data), endpoint)
    }

    /** Runs requestBid as the program does and waits for its result. */
    private fun bid(ad: BidSourceAdapter, floorPrice: Double = 0.5): Recorder {
        // The recorder is set as listener before requestBid, then the call blocks up to five
        // seconds for the first success or failure.
        val recorder = Recorder()
        ad.listener = recorder
        ad.requestBid(mainRequest, "auction-1", floorPrice)
        return recorder.await()
    }

    private fun loadedBid(vararg settings: Pair<String, String>): BidSourceAdapter {
        // A 2.5 USD bid is answered, and the bid source itself is expected as the loaded ad.
        bidAnswer = bidJson()
        val ad = bidAd(settings = settings)
        assertSame(ad, bid(ad).ad)
        return ad
    }

    private fun awaitPath(prefix: String): String {
        while (true) {
            // takeRequest gives null after five seconds, so a notice that never comes fails the
            // test with a NullPointerException.
            val path = server.takeRequest(5, TimeUnit.SECONDS)!!.path
            if (path.startsWith(prefix)) return path
        }
    }

    /**
     * Reads the two-digit event code ending each Track event message, in logging order.
     */
    private fun trackedEvents() =
        ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { "Track event" in it }.map { it.takeLast(2).toInt() }

    @Test
    fun bidLoadsFromSignalsAndWinLoadsContent() {
        val ad = loadedBid()
        // A loaded bid stays in the manager's expiries until its content is loaded or it expires.
        assertTrue(Services.bidManager.expiries.any { it.ad === ad })

        val content = ContentRequest(context, MediationAdFormat.INTERSTITIAL, "unit-1", networkData(adapter))
        val loaded = Recorder()
        content.addLoadCallback(loaded)
        content.bidMarkup = ad.contentRequest.bidMarkup
        // The win notice carries 2.000 for the price macro, while the markup's macro is filled
        // with the 0.000 given here, each with three decimals.
        ad.loadAdContent(content, 0.0, 33)
        assertEquals("/win?p=2.000", awaitPath("/win"))
        assertEquals("unit-1", loaded.await().ad!!.unitId)
        assertEquals("markup 0.000", content.bidMarkup)
        // After the win the request holds a deferred bill notice, the creative id and the auction
        // id as parameters, and the logged events are 17, 18 and 19.
        assertTrue(content.parameters["cas_bid_bill"] is DelayedHttpRequest)
        assertEquals("c1", content.getStrParameter("cas_bid_crid"))
        assertEquals("auction-1", content.getStrParameter("cas_bid_auction_id"))
        assertTrue(Services.bidManager.expiries.isEmpty())
        assertEquals(listOf(17, 18, 19), trackedEvents())
    }

    @Test
    fun signalsArePostedOrTakenFromCache() {
        val ad = loadedBid("cache_signals" to "1")
        // With cache_signals on, the first bid posts the signals of the key-1 adapter; the last
        // field after a semicolon is cut off before comparing.
        assertEquals("key-1;CAS", server.takeRequest().body.readUtf8().substringBeforeLast(';'))
        // A second adapter started with key-2 would change fresh signals, yet the next bid still
        // posts key-1, so cached signals are reused.
        initAdapter(MolocoAdapter(), "key-2")
        bid(ad)
        assertTrue(server.takeRequest().body.readUtf8().startsWith("key-1;"))
    }

    @Test
    fun noticeLossSendsLossNotice() {
        val ad = loadedBid()
        // Loss reason 4 and price 3.0 fill the loss macros as r=4 and p=3.000; the bid source then
        // gives no ad, and event 20 follows 17 and 18 in place of 19.
        ad.noticeLoss(4, 3.0, 0)
        assertEquals("/loss?r=4&p=3.000", awaitPath("/loss"))
        assertNull(ad.getAd())
        assertEquals(listOf(17, 18, 20), trackedEvents())
    }

    @Test
    fun destroyWithoutPriceSendsReasonTwo() {
        // Destroying a loaded bid without a price sends a loss notice of reason 2 and price 0.000.
        loadedBid().destroy()
        assertEquals("/loss?r=2&p=0.000", awaitPath("/loss"))
    }

    @Test
    fun failedBidsEndInNamedError() {
        // An empty endpoint fails with code 10.
        assertEquals(10, bid(bidAd("")).error!!.code)
        // A 204 and an empty 200 body both mean no fill, a 404 carries its code and body, an nbr
        // field gives Invalid Request, and a zero price, empty markup or a currency other than USD
        // each end in their own message.
        val cases = listOf(
            MockResponse().setResponseCode(204) to AdError.NO_FILL.message,
            MockResponse().setResponseCode(404).setBody("gone") to "Invalid Bid request 404 gone",
            MockResponse() to AdError.NO_FILL.message,
            MockResponse().setBody("""{"nbr":2}""") to "Invalid Request",
            bidJson(price = "0") to "Missing bid price",
            bidJson(adm = "") to "Missing ad markup",
            bidJson(cur = "EUR") to "Missing minimum data, or invalid currency"
        )
        for ((answer, message) in cases) {
            bidAnswer = answer
            assertEquals(message, bid(bidAd()).error!!.message)
        }
        // A 503 ends in code 0 rather than a named error, a JSON array body in a ContentException,
        // and a shut-down server in the shared NO_CONNECTION instance.
        bidAnswer = MockResponse().setResponseCode(503)
        assertEquals(0, bid(bidAd()).error!!.code)
        bidAnswer = MockResponse().setBody("[1]")
        assertTrue(bid(bidAd()).error is ContentException)
        val closed = bidAd()
        server.shutdown()
        assertSame(AdError.NO_CONNECTION, bid(closed).error)
    }

    @Test
    fun floorRules() {
        fun floor(floorPrice: Double, vararg settings: Pair<String, String>): Double {
            val ad = bidAd(settings = settings)
            bid(ad, floorPrice)
            // The floor is read from the bid source's own request after the bid ends, whatever its
            // outcome.
            return ad.contentRequest.requestPrice
        }
        // bid_floor 0 gives 0.0 and bid_floor 75 turns 0.537 into 0.75; by default 1.239 is cut to
        // 1.23 rather than rounded, and 0.005 is raised to 0.01.
        assertEquals(0.0, floor(0.5, "bid_floor" to "0"), 0.0)
        assertEquals(0.75, floor(0.537, "bid_floor" to "75"), 1e-9)
        assertEquals(1.23, floor(1.239), 1e-9)
        assertEquals(0.01, floor(0.005), 0.0)
        // With zeroFloorAllowed the same 0.005 becomes 0.0; the shared flag is reset in finally
        // even when the assertion fails.
        Services.zeroFloorAllowed = true
        try {
            assertEquals(0.0, floor(0.005), 0.0)
        } finally {
            Services.zeroFloorAllowed = false
        }
    }

    @Test
    fun expiredBidsAreDroppedInOrder() {
        // With timeouts 20 and 10 the two bids stay in load order in the expiry list, and the 10
        // bid is still live before time moves.
        val later = loadedBid("bid_timeout" to "20")
        val sooner = loadedBid("bid_timeout" to "10")
        assertEquals(listOf(later, sooner), Services.bidManager.expiries.map { it.ad })
        assertSame(sooner, sooner.getAd())
        // idleFor runs main-looper tasks due within 11 seconds with no real waiting, enough for
        // the 10 timeout but not the 20 one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // The expired bid sends a reason 2 loss notice, gives no ad and leaves the list, while the
        // later bid still gives its ad.
        assertEquals("/loss?r=2&p=0.000", awaitPath("/loss"))
        assertTrue(sooner.isExpired())
        assertNull(sooner.getAd())
        assertEquals(listOf(later), Services.bidManager.expiries.map { it.ad })
        assertSame(later, later.getAd())
    }
}
