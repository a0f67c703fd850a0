/*
 * Stand-in for the request builder and response info of Google's next-gen ads SDK, a host SDK
 * that no registry serves.
 */
package com.google.android.libraries.ads.mobile.sdk.common

import android.os.Bundle

open class BaseRequestBuilder {
    /** The extras bundle of each ad source adapter class. */
    val adSourceExtras = HashMap<Class<*>, Bundle>()

    fun putAdSourceExtrasBundle(adapterClass: Class<*>, extras: Bundle): BaseRequestBuilder {
        adSourceExtras[adapterClass] = extras
        return this
    }
}

class ResponseInfo(
    val responseId: String?,
    val adapterClassName: String?,
    val loadedAdSourceResponseInfo: AdSourceResponseInfo?
)

class AdSourceResponseInfo(val credentials: Bundle)
