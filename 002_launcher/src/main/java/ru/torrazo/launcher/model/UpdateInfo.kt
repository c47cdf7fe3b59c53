package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Update manifest from the launcher version endpoint: the release, its floor, per-OS
 * artifacts and delta channels. Absent fields decode to their defaults.
 */
@Serializable
data class UpdateInfo(
    val version: String,
    val minVersion: String? = null,
    val changelog: String = "",
    val url: String = "",
    val sha256: String? = null,
    val signature: String? = null,
    val platforms: Map<String, PlatformArtifact>? = null,
    val manifestSig: String? = null,
    val rollout: Int? = null,
    val delta: Map<String, DeltaChannel>? = null,
)
