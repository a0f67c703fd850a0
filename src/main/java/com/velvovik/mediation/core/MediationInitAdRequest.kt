/*
 * The request to initialize a network adapter; [onResult] hears the outcome once.
 */
package com.velvovik.mediation.core

import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy

class MediationInitAdRequest(
    val context: Context,
    private val appID: String?,
    var privacy: MediationUserPrivacy,
    private val onResult: (AdError?) -> Unit
) : MediationParameters {
    override val parameters = HashMap<String, Any?>()
    var isSuccess = false
        private set

    /** The app id, or null after failing this request when it is missing or blank. */
    fun requireAppID(): String? {
        if (appID.isNullOrBlank()) {
            onFailure(AdError(AdError.CONFIGURATION_CODE, "App id is not set"))
            return null
        }
        return appID
    }

    fun onSuccess() {
        isSuccess = true
        onResult(null)
    }

    fun onFailure(error: AdError) {
        isSuccess = false
        onResult(error)
    }
}
