/*
 * Stand-in for Google Mobile Ads' error and version types, a host SDK that no registry serves.
 */
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)

data class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int)
