/*
 * Decoded clans payload: a success flag, an optional ladder and the clan list, each defaulting
 * when absent.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ClansData(
    val success: Boolean = false,
    val ladder: LadderInfo? = null,
    val clans: List<ClanInfo> = emptyList()
)
