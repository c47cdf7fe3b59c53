package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/** Пункт записи изменений: заголовок и необязательный текст. */
@Serializable
data class FeedChangeItem(
    val title: String = "",
    val text: String? = null,
)
