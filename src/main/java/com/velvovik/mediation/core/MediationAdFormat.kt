/*
 * The ad formats of the mediation, with the value that the adapters switch on.
 */
package com.velvovik.mediation.core

enum class MediationAdFormat(val value: Int, val isAdView: Boolean = false) {
    BANNER(0, true),
    INTERSTITIAL(1),
    REWARDED(2),
    NATIVE(3),
    APP_OPEN(4)
}
