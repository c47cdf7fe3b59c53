package ru.torrazo.launcher.pack

import kotlinx.serialization.Serializable

/** Поле файла: нужен ли он на клиенте/сервере (`required`/`optional`/`unsupported`). */
@Serializable
data class MrpackEnv(
    val client: String = "required",
    val server: String = "required",
)
