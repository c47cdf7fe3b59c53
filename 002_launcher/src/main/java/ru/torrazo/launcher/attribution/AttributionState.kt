/*
 * Serializable attribution record; firstSeenAt is required, while label, fallback and resolved
 * take defaults when absent.
 */
package ru.torrazo.launcher.attribution

import kotlinx.serialization.Serializable

@Serializable
data class AttributionState(
    val firstSeenAt: Long,
    val label: String? = null,
    val fallback: String? = null,
    val resolved: Boolean = false,
)
