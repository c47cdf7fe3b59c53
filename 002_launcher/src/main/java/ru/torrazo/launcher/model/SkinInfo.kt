/*
 * Skin lookup result; absent keys decode as unsuccessful with null head and bust URLs.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class SkinInfo(
    val success: Boolean = false,
    val headUrl: String? = null,
    val bustUrl: String? = null
)
