/*
 * Holds a clan's current and maximum member counts; absent fields decode as zero.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ClanMembers(
    val count: Int = 0,
    val max: Int = 0
)
