package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.feed.FeedSnapshot
import ru.torrazo.launcher.feed.SiteFeed

/** Лента сайта из кэша. */
internal fun loadFeedSnapshot(): FeedSnapshot? = SiteFeed.cached(SiteFeed.cacheFile)
