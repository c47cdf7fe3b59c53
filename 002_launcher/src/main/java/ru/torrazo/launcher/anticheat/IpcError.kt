/*
 * Serializable error record pairing a numeric code with a human-readable message.
 */
package ru.torrazo.launcher.anticheat

import kotlinx.serialization.Serializable

@Serializable
data class IpcError(
    val code: Int,
    val message: String,
)
