/*
 * Serializable outcome of a JWT login, carrying a user, an error or second-factor data.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Every field except success has a default, so decoded input may leave those fields out.
 */
@Serializable
data class JwtAuthResult(
    val success: Boolean,
    val user: JwtUser? = null,
    val error: String? = null,
    val requires2fa: Boolean = false,
    val sessionToken: String? = null,
    val maskedEmail: String? = null,
)
