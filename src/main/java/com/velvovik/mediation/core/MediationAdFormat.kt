/*
 * The ad formats of the mediation; banner formats show in an ad view.
 */
package com.velvovik.mediation.core

enum class MediationAdFormat(val isAdView: Boolean = false) {
    BANNER(true),
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN
}
