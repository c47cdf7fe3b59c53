/*
 * Serializable holder for a clan leader's name; a missing name field decodes to the default.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ClanLeader(
    val name: String = ""
)
