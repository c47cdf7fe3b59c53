package ru.torrazo.launcher.api

/**
 * A shared report link, valid until [expiresAt].
 */
data class SharedReport(val url: String, val expiresAt: Long)
