/*
 * Serializable claim result; every field has a default, so missing keys still decode.
 */
package ru.torrazo.launcher.attribution

import kotlinx.serialization.Serializable

@Serializable
data class AttributionClaim(
    val success: Boolean = false,
    val label: String? = null,
    val fallback: String? = null,
)
