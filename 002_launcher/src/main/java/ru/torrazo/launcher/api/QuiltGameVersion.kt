package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

// ── Quilt ───────────────────────────────────────────────────────────────────

@Serializable
internal data class QuiltGameVersion(
    val version: String,
    val stable: Boolean = false,
)
