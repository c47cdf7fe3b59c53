/*
 * Serializable envelope that pairs a success flag with the list of KOTH points.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class KothResponse(
    val success: Boolean = false,
    val points: List<KothPoint> = emptyList(),
)
