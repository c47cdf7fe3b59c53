/*
 * Serializable skin record; every field has a default, so keys missing from the input still
 * decode.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/**
 * Скин из «библиотеки» аккаунта.
 */
@Serializable
data class LibrarySkin(
    val id: Long = 0,
    val name: String = "",
    val variant: String = "CLASSIC",
    val texHash: String? = null,
    val createdAt: Long = 0,
) {
    /**
     * Matches SLIM in any letter case, e.g. "slim"; any other variant, including the default
     * CLASSIC, gives false.
     */
    val slim: Boolean get() = variant.equals("SLIM", ignoreCase = true)
}
