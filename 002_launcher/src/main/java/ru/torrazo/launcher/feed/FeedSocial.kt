/*
 * Serializable social link; defaults let decoding tolerate missing keys.
 */
package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedSocial(
    val id: String = "",
    val name: String = "",
    val url: String? = null
)
