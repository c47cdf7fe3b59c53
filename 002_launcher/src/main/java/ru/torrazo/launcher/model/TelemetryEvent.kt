package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire model for one telemetry event; `error` is omitted when null.
@Serializable
data class TelemetryEvent(
    val event: String,
    val version: String,
    val os: String,
    val java: String,
    val success: Boolean,
    @SerialName("duration_ms") val durationMs: Long,
    val error: String? = null
)
