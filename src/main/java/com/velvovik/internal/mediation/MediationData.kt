/*
 * A network of the mediation: its name, its adapter and the settings that the server gives it.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

class MediationData(
    val network: String,
    val adapter: MediationAdapterBase,
    val settingsProvider: SettingsProvider
)

fun interface SettingsProvider {
    fun settings(): Settings
}

/** The settings of a network on the platform with [platformCode]. */
class Settings(val platformCode: Int, private val parameters: Map<String, String>) {
    fun getIntParameter(key: String, default: Int): Int =
        parameters[key]?.toIntOrNull() ?: default

    fun getBooleanParameter(key: String, default: Boolean): Boolean =
        parameters[key]?.let { it == "1" || it == "true" } ?: default
}
