package ru.torrazo.launcher.auth

import kotlinx.serialization.Serializable

/**
 * Данные активной сессии игрока.
 *
 * @param uuid UUID игрока
 * @param username Ник игрока
 * @param balance Баланс
 * @param factionId ID фракции (null, если не задан)
 * @param skinHeadUrl URL аватарки
 * @param loginTimestamp Время входа
 */
@Serializable
data class AuthSession(
    val uuid: String,
    val username: String,
    val balance: Double = 0.0,
    val factionId: String? = null,
    val skinHeadUrl: String? = null,
    val loginTimestamp: Long = 0L,
)
