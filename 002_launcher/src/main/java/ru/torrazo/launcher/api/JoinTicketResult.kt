/*
 * Serializable join-ticket reply; any field missing from the input falls back to false or null.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
data class JoinTicketResult(val success: Boolean = false, val ticket: String? = null, val expiresIn: Int? = null, val error: String? = null)
