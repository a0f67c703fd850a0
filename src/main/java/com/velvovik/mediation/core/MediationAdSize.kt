/*
 * The size of a banner in dp, and whether it adapts to its width or sits inline.
 */
package com.velvovik.mediation.core

data class MediationAdSize(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
)
