/*
 * An ad that loads through Google's mediation; it holds the request that the bridge serves.
 */
package com.velvovik.adapters.google.core

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader

open class AdLoader : MediationAdBase(), MediationAdLoader {
    /** Registered for the current load, cleared once the response is built. */
    var pendingRequest: PendingRequest? = null
}
