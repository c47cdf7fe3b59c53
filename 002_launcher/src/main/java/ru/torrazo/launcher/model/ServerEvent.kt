/*
 * Carries a typed server event with two optional participant names, all defaulted for decoding.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerEvent(
    val type: String = "",
    val attacker: String? = null,
    val defender: String? = null
)
