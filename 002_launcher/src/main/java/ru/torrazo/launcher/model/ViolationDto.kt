/*
 * Serializable event record; decoding fills severity with "medium" when the field is absent.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ViolationDto(
    val timestamp: Long,
    val type: String,
    val detail: String,
    val severity: String = "medium"
)
