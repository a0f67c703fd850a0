/*
 * Where a price came from, as the loss and win notices report it.
 */
package com.velvovik.internal.mediation

enum class MediationReason(val source: Int, val label: String) {
    BIDDING(0, "Bidding"),
    WATERFALL(1, "Waterfall"),
    UNKNOWN(33, "Unknown");

    companion object {
        fun fromSource(source: Int): MediationReason =
            values().firstOrNull { it.source == source } ?: UNKNOWN
    }
}
