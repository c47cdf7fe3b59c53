/*
 * Serializable server snapshot whose defaults make absent keys decode as offline, zero players and
 * no event.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerStatus(
    val online: Boolean = false,
    val players: Int = 0,
    @SerialName("maxPlayers")
    val maxPlayers: Int = 0,
    val event: ServerEvent? = null
)
