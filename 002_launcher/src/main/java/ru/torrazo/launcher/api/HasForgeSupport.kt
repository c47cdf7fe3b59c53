package ru.torrazo.launcher.api

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

suspend fun hasForge(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
    // Fetched once, then served from the cache
    val versions = VersionFetcher.cachedForgeVersions ?: try {
        val response = VersionFetcher.client.get("https://files.minecraftforge.net/maven/net/minecraftforge/forge/promotions_slim.json")
        val jsonStr = response.bodyAsText()
        val element = VersionFetcher.json.decodeFromString(JsonObject.serializer(), jsonStr)
        // A response without "promos" yields false without caching, unlike a failed request, which
        // yields true.
        val promos = element["promos"]?.jsonObject ?: return@withContext false
        // Promo keys look like "1.20.1-latest" or "1.20.1-recommended"; cutting at the last hyphen
        // leaves "1.20.1", and the set merges both keys into one version.
        promos.keys.map { key -> key.substringBeforeLast("-") }.toSet()
            .also { VersionFetcher.cachedForgeVersions = it }
    } catch (e: Exception) {
        System.err.println("[VERSION] Failed to fetch Forge versions (assuming supported): ${e.message}")
        // Errors count as supported and are not cached, so later calls refetch.
        return@withContext true
    }
    versions.contains(mcVersion)
}
