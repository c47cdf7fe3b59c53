/*
 * Serializable reply holding a success flag and an optional server status, both defaulting when
 * absent.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class PulseResponse(
    val success: Boolean = false,
    val pulse: ServerStatus? = null
)
