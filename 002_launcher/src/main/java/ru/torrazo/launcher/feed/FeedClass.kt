package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/**
 * Один класс игрока.
 *
 * - **ascendsFrom** — id базового класса или null.
 * - **emblemUrl** — опциональный.
 */
@Serializable
data class FeedClass(
    val id: String = "",
    val name: String = "",
    val archetype: String = "",
    val branch: String = "",
    val ascendsFrom: String? = null,
    val short: String = "",
    val imageUrl: String? = null,
    val emblemUrl: String? = null,
    val url: String? = null,
)
