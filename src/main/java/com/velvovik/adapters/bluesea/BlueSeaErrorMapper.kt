/*
 * Turns BlueSea SDK errors into the mediation's AdError codes.
 */
package com.velvovik.adapters.bluesea

import com.blueseasx.sdk.BSXError
import com.cleversolutions.ads.AdError

/**
 * Maps a BlueSea error to an AdError. The network, no-ad and not-initialized codes become the
 * shared errors, and invalid parameters become a configuration error. Any other code becomes code
 * 0 with the SDK's message.
 */
object BlueSeaErrorMapper {
    fun map(code: Int, message: String?): AdError = when (code) {
        BSXError.NETWORK_ERROR -> AdError.NO_CONNECTION
        BSXError.NO_AD -> AdError.NO_FILL
        BSXError.NOT_INITIALIZED -> AdError.NOT_INITIALIZED
        BSXError.INVALID_PARAMS -> AdError(AdError.CONFIGURATION_CODE, message)
        else -> AdError(0, message)
    }

    fun map(error: BSXError): AdError = map(error.code, error.message)
}
