/*
 * Serializable request body carrying hashes and their algorithm, plus lists of loaders and game
 * versions.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In the serialized form, gameVersions uses the key game_versions; the other properties keep their
 * own names.
 */
@Serializable
data class VersionFilesUpdateRequest(
    val hashes: List<String>,
    val algorithm: String,
    val loaders: List<String>,
    @SerialName("game_versions")
    val gameVersions: List<String>,
)
