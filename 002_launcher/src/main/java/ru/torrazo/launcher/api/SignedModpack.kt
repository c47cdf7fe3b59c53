package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/**
 * A modpack manifest together with its signature and the
 * signature algorithm.
 */
@Serializable
data class SignedModpack(
    val modpack: String = "",
    val signature: String = "",
    val alg: String = "ed25519",
)
