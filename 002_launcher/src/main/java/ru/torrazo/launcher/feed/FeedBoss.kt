package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/**
 * Запись ленты боссов; при разборе все поля необязательны и получают значения по умолчанию.
 */
@Serializable
data class FeedBoss(
    val id: String = "",
    val name: String = "",
    val nick: String? = null,
    val zone: String? = null,
    val short: String = "",
    val imageUrl: String? = null,
    val emblemUrl: String? = null,
    val veiled: Boolean = false,
    val retired: Boolean = false,
    val url: String? = null,
)
