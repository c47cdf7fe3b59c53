package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Ladder info.
 * @property cycle Ladder cycle.
 * @property daysLeft Number of days left until the end, or null if not given.
 */
@Serializable
data class LadderInfo(
    val cycle: String = "",
    val daysLeft: Int? = null
)
