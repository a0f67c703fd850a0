/*
 * Facts about the mediation SDK itself.
 */
package com.cleversolutions.ads.android

object CAS {
    /** The SDK version, three numeric parts. */
    fun getSDKVersion(): String = "4.5.0"
}
