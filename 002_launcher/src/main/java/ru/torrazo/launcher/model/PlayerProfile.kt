/*
 * Serializable lookup result whose flag and profile both default to absent.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerProfile(
    val found: Boolean = false,
    val profile: ProfileData? = null,
)
