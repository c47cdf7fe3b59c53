package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Запись об установленном моде.
 *
 * `source` — происхождение мода, по умолчанию `"user"`.
 *
 * `required` — обязателен ли мод.
 */
@Serializable
data class InstalledMod(
    val projectId: String,
    val versionId: String,
    val slug: String,
    val title: String,
    val fileName: String,
    val sha512: String = "",
    val source: String = "user",
    val required: Boolean = false,
)
