package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/** Строка об авторах сайта и необязательная ссылка. */
@Serializable
data class FeedCreators(
    val text: String = "",
    val url: String? = null,
)
