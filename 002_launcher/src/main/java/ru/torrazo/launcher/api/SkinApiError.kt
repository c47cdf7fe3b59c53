package ru.torrazo.launcher.api

/** Typed API error. */
data class SkinApiError(
    val code: String,
    val httpStatus: Int,
    val message: String,
    val retryAfterSec: Int? = null,
    val existingId: Long? = null,
)
