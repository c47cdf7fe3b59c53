/*
 * Serializable record of a name, empty by default, and an optional color string.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class KothOwner(
    val name: String = "",
    val color: String? = null,
)
