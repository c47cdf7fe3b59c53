package ru.torrazo.launcher.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Quilt loader ─────────────────────────────────────────────────────────────

suspend fun VersionFetcher.hasQuilt(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
    // A cached set answers without another network request.
    VersionFetcher.cachedQuiltVersions?.let { return@withContext mcVersion in it }
    try {
        val versions = client.get("https://meta.quiltmc.org/v3/versions/game").body<List<QuiltGameVersion>>()
        val versionSet = versions.map { it.version }.toSet()
        // Cached only on success, so after a failure the next call fetches again.
        VersionFetcher.cachedQuiltVersions = versionSet
        mcVersion in versionSet
    } catch (e: Exception) {
        System.err.println("[VERSION] Failed to fetch Quilt versions (assuming supported): ${e.message}")
        true // assume supported when the version list can't be fetched
    }
}
