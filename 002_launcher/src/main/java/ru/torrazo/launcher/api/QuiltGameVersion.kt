package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

// ── Quilt ───────────────────────────────────────────────────────────────────

@Serializable
private data class QuiltGameVersion(
    val version: String,
    val stable: Boolean = false,
)
