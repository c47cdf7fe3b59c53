/*
 * Describes a season's game version, loader, preset and deletable season numbers.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class SeasonInfo(
    val season: Int = 3,
    val mcVersion: String = "1.21.1",
    val loaderType: String = "fabric",
    val presetName: String = "Altera RP",
    val deletableSeasons: List<Int> = listOf()
)
