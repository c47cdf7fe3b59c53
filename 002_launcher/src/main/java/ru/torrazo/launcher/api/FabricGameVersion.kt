/*
 * Serializable game version entry; stable defaults to false when omitted.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
data class FabricGameVersion(val version: String, val stable: Boolean = false)
