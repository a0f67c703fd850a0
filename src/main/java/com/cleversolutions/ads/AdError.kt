/*
 * An error of the mediation: a code and a message, with the shared errors as constants.
 */
package com.cleversolutions.ads

/** A load, signal or init failure; the message defaults to a text for the code. */
open class AdError(val code: Int, message: String? = null) {
    val message: String = message ?: when (code) {
        NO_CONNECTION_CODE -> "No internet connection"
        NO_FILL_CODE -> "No fill"
        NOT_INITIALIZED_CODE -> "Not initialized"
        CONFIGURATION_CODE -> "Invalid configuration"
        else -> "Internal error"
    }

    override fun toString(): String = "AdError($code, $message)"

    companion object {
        const val NO_CONNECTION_CODE = 2
        const val NO_FILL_CODE = 3
        const val NOT_INITIALIZED_CODE = 7
        const val CONFIGURATION_CODE = 10

        @JvmField val NO_CONNECTION = AdError(NO_CONNECTION_CODE)
        @JvmField val NO_FILL = AdError(NO_FILL_CODE)
        @JvmField val NOT_INITIALIZED = AdError(NOT_INITIALIZED_CODE)
    }
}
