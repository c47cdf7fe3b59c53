/*
 * A user record for kotlinx.serialization; only uuid and username are required, and omitted fields
 * take their defaults.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * factionId is read and written under the key faction_id, while every other property uses its
 * Kotlin name.
 */
@Serializable
data class JwtUser(
    val uuid: String,
    val username: String,
    val balance: Double = 0.0,
    val contributedTaxes: Double = 0.0,
    @SerialName("faction_id") val factionId: String? = null,
    val skinHeadUrl: String? = null,
    val skinBustUrl: String? = null
)
