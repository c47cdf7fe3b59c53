/*
 * Serializable response with a success flag, id and expiry, each defaulting when absent.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatedReport(val success: Boolean = false, val id: String = "", val expiresAt: Long = 0)
