/*
 * Shared switches and helpers for the mediation ads.
 */
package com.velvovik.mediation.api

import com.velvovik.mediation.core.MediationParameters

object MediationAdFactory {
    /** Turns on debug logs and the extra checks made only for developers. */
    @Volatile
    var isDevLogsEnabled = false

    /** Extras of an ad served by network [sourceId] under [label]. */
    fun buildExtras(sourceId: Int, label: String, details: String): MediationParameters {
        val extras = MediationParameters.Map()
        extras.setParameter("network_id", sourceId)
        extras.setParameter("label", label)
        extras.setParameter("details", details)
        return extras
    }
}
