package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/** Фид вместе со временем получения [fetchedAt]. */
@Serializable
data class CachedFeed(
    val fetchedAt: Long = 0L,
    val feed: LauncherFeed = LauncherFeed(),
)
