/*
 * Serializable request body holding a list of hashes and the name of the algorithm behind them.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
data class VersionFilesRequest(
    val hashes: List<String>,
    val algorithm: String,
)
