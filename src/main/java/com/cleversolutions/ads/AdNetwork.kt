/*
 * The ids of the ad networks that the mediation tells apart.
 */
package com.cleversolutions.ads

object AdNetwork {
    /** Id of a network that is not in the list. */
    const val UNKNOWN = 32

    private val ids = mapOf(
        "AdMob" to 0,
        "Facebook" to 1,
        "Chartboost" to 3,
        "AdColony" to 4,
        "AppLovin" to 5,
        "Yandex" to 9,
        "InMobi" to 10,
        "DTExchange" to 11,
        "IronSource" to 14,
        "Mintegral" to 23,
        "Pangle" to 24
    )

    /** Returns the id of the network with this name, or [UNKNOWN]. */
    fun getAdapterId(name: String): Int = ids[name] ?: UNKNOWN
}
