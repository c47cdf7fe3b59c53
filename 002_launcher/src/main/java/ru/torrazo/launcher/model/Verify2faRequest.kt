/*
 * Holds a session token and code, serialized with kotlinx.serialization, for a two-factor
 * verification call.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class Verify2faRequest(
    val sessionToken: String,
    val code: String
)
