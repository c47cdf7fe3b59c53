/*
 * Serializable profile reply; a missing player stays null, and a missing achievement count
 * defaults to zero.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable
import ru.torrazo.launcher.model.DashboardPlayer

@Serializable
data class LauncherProfile(val success: Boolean = false, val player: DashboardPlayer? = null, val achievementCount: Int = 0)
