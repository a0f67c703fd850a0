/*
 * Named values that travel with a request or an ad.
 */
package com.velvovik.mediation.core

interface MediationParameters {
    val parameters: MutableMap<String, Any?>

    fun setParameter(key: String, value: Any?) {
        parameters[key] = value
    }

    /** The value under [key] as text, or null when it is not set. */
    fun getStrParameter(key: String): String? = parameters[key]?.toString()

    /** A plain set of parameters. */
    class Map : MediationParameters {
        override val parameters = HashMap<String, Any?>()
    }
}
