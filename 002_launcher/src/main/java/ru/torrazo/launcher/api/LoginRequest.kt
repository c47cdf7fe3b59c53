package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

// ─── Authentication ───────────────────────────────────────────────────────────

@Serializable
data class LoginRequest(val username: String, val password: String)
