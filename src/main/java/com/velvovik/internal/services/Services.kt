/*
 * The shared services of the mediation: the bid manager that drops expired bids, the floor rule,
 * and what is known of the device and its country.
 */
package com.velvovik.internal.services

import android.os.SystemClock
import com.velvovik.internal.bidding.BidAd
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import java.util.Locale

internal object Services {
    val bidManager = BidManager()
    val deviceInfo = DeviceInfo()
    val geoInfo = GeoInfo()

    /** Lets a bid go out with a floor of 0. */
    @Volatile
    var zeroFloorAllowed = false

    fun isZeroFloorAllowed(): Boolean = zeroFloorAllowed

    fun isDebugNetwork(): Boolean = MediationAdFactory.isDevLogsEnabled
}

/** A bid and the elapsedRealtime at which it expires. */
internal class BidExpiry(val ad: BidAd, val expiresAt: Long)

/** Keeps the loaded bids ordered from the latest to the earliest expiry. */
internal class BidManager {
    val lock = Any()
    val expiries = ArrayList<BidExpiry>()
    private val checkTask = Runnable { check() }

    /** Plans the next check at the earliest expiry, the last entry. */
    fun scheduleCheck() {
        synchronized(lock) {
            val next = expiries.lastOrNull() ?: return
            CASHandler.cancel(checkTask)
            val delay = (next.expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            CASHandler.post(delay.toInt(), checkTask)
        }
    }

    /** Drops the expired bids; each ad then sees its expiry and sends its loss notice. */
    private fun check() {
        val now = SystemClock.elapsedRealtime()
        val expired = synchronized(lock) {
            val list = expiries.filter { it.expiresAt <= now }
            expiries.removeAll(list)
            list
        }
        expired.forEach { it.ad.isAdCached() }
        scheduleCheck()
    }

    fun remove(ad: BidAd) {
        synchronized(lock) {
            expiries.removeAll { it.ad === ad }
        }
    }
}

internal class DeviceInfo {
    val userAgent: String?
        get() = System.getProperty("http.agent")
}

internal class GeoInfo {
    val countryCode: String?
        get() = Locale.getDefault().country.ifEmpty { null }
}
