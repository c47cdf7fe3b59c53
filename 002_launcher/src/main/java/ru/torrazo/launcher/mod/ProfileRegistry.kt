/*
 * Serializable record of the chosen profile and all profile names; both default to a single
 * "default" profile.
 */
package ru.torrazo.launcher.mod

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileRegistry(
    val activeProfile: String = "default",
    val profiles: List<String> = listOf("default"),
)
