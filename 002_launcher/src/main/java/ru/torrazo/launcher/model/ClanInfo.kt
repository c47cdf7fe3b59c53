/*
 * Carries one clan's data, decoded or encoded with kotlinx.serialization.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Defaults on every property let input with missing keys still decode, to empty strings, zeros or
 * nulls.
 */
@Serializable
data class ClanInfo(
    val id: String = "",
    val name: String = "",
    val displayName: String? = null,
    val color: String? = null,
    val level: Int = 0,
    val maxLevel: Int = 0,
    val points: Long = 0,
    val members: ClanMembers? = null,
    val leader: ClanLeader? = null
)
