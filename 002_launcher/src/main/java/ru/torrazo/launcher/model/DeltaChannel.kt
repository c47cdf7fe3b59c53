/*
 * Serializable pair of files and manifest strings; both are required when decoding.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class DeltaChannel(
    val files: String,
    val manifest: String
)
