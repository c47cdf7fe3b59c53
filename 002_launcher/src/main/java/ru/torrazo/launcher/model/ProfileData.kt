package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * User profile data.
 */
@Serializable
data class ProfileData(
    val uuid: String,
    val username: String,
    val skinHeadUrl: String? = null,
    val skinBustUrl: String? = null,
    val balance: Double? = null,
    val totalPlayTimeMs: Long? = null,
    /** Optional player attributes. */
    val attributes: List<ProfileAttribute> = emptyList()
)
