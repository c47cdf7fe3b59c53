/*
 * Serializable artifact: a required url plus optional sha256 and signature, default null.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class PlatformArtifact(
    val url: String,
    val sha256: String? = null,
    val signature: String? = null,
)
