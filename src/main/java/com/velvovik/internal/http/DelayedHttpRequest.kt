/*
 * A notice request that is sent on a background thread after a delay.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import okhttp3.Request

internal class DelayedHttpRequest(
    private val builder: Request.Builder,
    private val ad: Any,
    private val delayMs: Int
) : Runnable {
    override fun run() {
        CASHandler.postIO {
            try {
                if (delayMs > 0) Thread.sleep(delayMs.toLong())
                HttpUtils.execute(builder, ad).close()
            } catch (e: Throwable) {
                ad.debug("Request failed: $e", Log.WARN)
            }
        }
    }
}
