/*
 * Serializable payload bundling a nick, client version string and list of violation records.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ViolationReportRequest(
    val nick: String,
    val clientVersion: String,
    val violations: List<ViolationDto>,
)
