/*
 * Serializable result of a login-style request: a success flag plus optional account details or an
 * error text.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only success lacks a default, so decoding needs it; faction_id becomes factionId.
 */
@Serializable
data class AuthResult(
    val success: Boolean,
    val uuid: String? = null,
    val username: String? = null,
    val balance: Double = 0.0,
    @SerialName("faction_id") val factionId: String? = null,
    val skinHeadUrl: String? = null,
    val error: String? = null,
)
