package ru.torrazo.launcher.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns true when the list cannot be fetched, so a network failure never hides Fabric as an
 * option; the failure is not cached, so the next call retries.
 */
suspend fun hasFabric(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
    // Fetched once, then served from the cache
    val versions = VersionFetcher.cachedFabricVersions ?: try {
        val response = VersionFetcher.client.get("https://meta.fabricmc.net/v2/versions/game")
        val gameVersions = response.body<List<FabricGameVersion>>()
        // Only a successful fetch is cached.
        gameVersions.map { it.version }.toSet().also { VersionFetcher.cachedFabricVersions = it }
    } catch (e: Exception) {
        System.err.println("[VERSION] Failed to fetch Fabric versions (assuming supported): ${e.message}")
        return@withContext true // assume supported on error
    }
    versions.contains(mcVersion)
}
