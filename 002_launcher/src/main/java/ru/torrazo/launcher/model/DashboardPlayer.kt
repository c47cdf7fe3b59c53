/*
 * Holds a player's dashboard stats. Every field has a default, so decoding still works when keys
 * are missing.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Only premiumUntil is nullable; the other fields default to zero or an empty name.
 */
@Serializable
data class DashboardPlayer(
    val username: String = "",
    val balance: Double = 0.0,
    val playtimeHours: Double = 0.0,
    val alteraPoints: Long = 0,
    val premiumUntil: Long? = null,
    val collectionCount: Int = 0
)
