/*
 * Models one version entry decoded by kotlinx.serialization; only id is required, and a missing
 * type means "release".
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MojangVersion(
    val id: String,
    val type: String = "release",
    val url: String = "",
    val time: String = "",
    val releaseTime: String = "",
)
