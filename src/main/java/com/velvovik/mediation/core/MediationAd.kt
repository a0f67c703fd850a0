/*
 * A loaded ad of the mediation, and the bid that may stand in front of it.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

interface MediationAd {
    var creativeId: String?
    var unitId: String
    /** How exact the revenue is: 1 from a bid, 2 estimated, 3 from a floor. */
    var revenuePrecision: Int
    var extras: MediationParameters?
    var listener: MediationAdListener?
}

/** A bid that holds its ad until the auction is settled. */
interface MediationAdBid : MediationAd {
    val bidResponse: String?

    fun getAd(): MediationAd?
    fun isAdCached(): Boolean
    fun isExpired(): Boolean
    fun getPenaltySeconds(): Int
    fun loadAdContent(request: MediationAdContentRequest, price: Double, source: Int)
    fun noticeLoss(reason: Int, price: Double, source: Int)
    fun destroy()
}

/** A load in progress of a network adapter. */
interface MediationAdLoader

/** The plain fields of a loaded ad. */
open class MediationAdBase : MediationAd {
    override var creativeId: String? = null
    override var unitId: String = ""
    override var revenuePrecision: Int = 0
    override var extras: MediationParameters? = null
    override var listener: MediationAdListener? = null
    var sourceId: Int = 0
    var information: String? = null
    var costPerMille: Double = 0.0
}
