package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/**
 * Launcher feed: the content sections shown by the launcher.
 *
 * Sections (each optional, default empty):
 * - [changes]  — change entries
 * - [wiki]     — wiki articles
 * - [classes]  — class metadata
 */
@Serializable
data class LauncherFeed(
    val feedVersion: Int = 0,
    val generatedAt: String? = null,
    val changes: List<FeedChange> = emptyList(),
    val wiki: List<FeedWikiArticle> = emptyList(),
    val classes: List<FeedClass> = emptyList(),
    val bosses: List<FeedBoss> = emptyList(),
    val showcase: List<FeedShowcaseItem> = emptyList(),
    val socials: List<FeedSocial> = emptyList(),
    val creators: FeedCreators? = null,
    val mapUrl: String? = null,
)
