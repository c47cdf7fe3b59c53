/*
 * Serializable wrapper whose data field may be null, and defaults to null when the key is missing.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ClansResponse(val data: ClansData? = null)
