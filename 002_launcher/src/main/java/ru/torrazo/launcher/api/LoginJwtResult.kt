package ru.torrazo.launcher.api

import ru.torrazo.launcher.model.JwtAuthResult

/** Результат входа с JWT: учётка + пара JWT'ов сессии. */
data class LoginJwtResult(
    val auth: JwtAuthResult,
    val accessToken: String?,
    val refreshToken: String? = null,
)
