package ru.torrazo.launcher.feed

/** Лента + метка времени её получения и признак того, что она взята из кеша. */
data class FeedSnapshot(val feed: LauncherFeed, val fetchedAt: Long, val offline: Boolean)
