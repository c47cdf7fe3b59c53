/*
 * Serializable record of the active profile name and known profiles, defaulting to one "default"
 * entry.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRegistry(
    val active: String = "default",
    val profiles: List<String> = listOf("default")
)
