/*
 * The user's privacy choices that the adapters pass on to their networks.
 */
package com.velvovik.mediation

/** Each value is null while unknown; [consents] holds the GDPR consent per vendor id. */
class MediationUserPrivacy(
    private val consents: Map<Int, Boolean> = emptyMap(),
    val isOptOutSaleUS: Boolean? = null,
    val isAppliesCOPPA: Boolean? = null
) {
    fun hasConsent(vendorId: Int): Boolean? = consents[vendorId]
}
