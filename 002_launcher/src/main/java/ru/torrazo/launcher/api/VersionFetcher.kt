/*
 * Asks public version metadata services which Minecraft versions exist and which mod loaders
 * support a given version, doing each fetch on the IO dispatcher. fetchMcVersions downloads the
 * Mojang manifest, keeps only ids accepted by isVersionSupported, maps their types and caches the
 * result; if that fails it returns a hardcoded list. The Fabric, Forge and Quilt checks each
 * download a version set once into their own cache field, while the NeoForge check parses the
 * version string alone. getLoaderSupport combines all four checks, and invalidateCache resets the
 * caches so the next calls fetch again.
 */
package ru.torrazo.launcher.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object VersionFetcher {
    /**
     * ignoreUnknownKeys lets decoding succeed when a response carries fields the target classes
     * don't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private const val MOJANG_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
    private const val FABRIC_GAME_VERSIONS = "https://meta.fabricmc.net/v2/versions/game"
    private const val FORGE_PROMOTIONS = "https://files.minecraftforge.net/maven/net/minecraftforge/forge/promotions_slim.json"
    private const val QUILT_GAME_VERSIONS = "https://meta.quiltmc.org/v3/versions/game"

    /**
     * Null means not fetched yet or invalidated; a failed fetch leaves the field null, so the next
     * call retries the network.
     */
    private var cachedMcVersions: List<McVersion>? = null
    private var cachedFabricVersions: Set<String>? = null
    private var cachedForgeVersions: Set<String>? = null
    private var cachedQuiltVersions: Set<String>? = null

    /**
     * Every request in this object goes through the client returned here.
     */
    internal fun getClient(): HttpClient = HttpEngine.client

    suspend fun fetchMcVersions(): List<McVersion> = withContext(Dispatchers.IO) {
        // A cached list returns at once with no request.
        cachedMcVersions?.let { return@withContext it }

        try {
            val response: HttpResponse = getClient().get(MOJANG_MANIFEST)
            val manifest = json.decodeFromString<MojangManifest>(response.bodyAsText())

            // Only "release" maps to RELEASE; "snapshot" and any other remaining type become
            // SNAPSHOT, so fetchReleases keeps just entries typed "release".
            val versions = manifest.versions
                .filter {
                    // Drop old beta/alpha builds and anything older than 1.17
                    it.type != "old_beta" &&
                    it.type != "old_alpha" &&
                    isVersionSupported(it.id)
                }
                .map { entry ->
                    McVersion(
                        id = entry.id,
                        type = when (entry.type) {
                            "release" -> McVersionType.RELEASE
                            "snapshot" -> McVersionType.SNAPSHOT
                            else -> McVersionType.SNAPSHOT
                        },
                        releaseTime = entry.releaseTime,
                    )
                }

            cachedMcVersions = versions
            versions
        } catch (e: Exception) {
            System.err.println("[VERSION] Failed to fetch Mojang manifest: ${e.message}")
            // The fallback is not stored in cachedMcVersions, so each later call tries the
            // manifest again first.
            fallbackVersions()
        }
    }

    suspend fun fetchReleases(): List<McVersion> {
        return fetchMcVersions().filter { it.type == McVersionType.RELEASE }
    }

    suspend fun hasFabric(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
        // Fetched once, then served from the cache
        val versions = cachedFabricVersions ?: try {
            val response = getClient().get(FABRIC_GAME_VERSIONS)
            val gameVersions = response.body<List<FabricGameVersion>>()
            // The set is cached only after the whole list decodes, and duplicate version strings
            // collapse into one entry.
            gameVersions.map { it.version }.toSet().also { cachedFabricVersions = it }
        } catch (e: Exception) {
            System.err.println("[VERSION] Failed to fetch Fabric versions (assuming supported): ${e.message}")
            // This returns true from the whole withContext, skipping the contains check, and
            // caches nothing.
            return@withContext true // assume supported on error
        }
        versions.contains(mcVersion)
    }

    suspend fun hasForge(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
        // Fetched once, then served from the cache
        val versions = cachedForgeVersions ?: try {
            val response = getClient().get(FORGE_PROMOTIONS)
            val jsonStr = response.bodyAsText()
            val element = json.decodeFromString(JsonObject.serializer(), jsonStr)
            // A missing "promos" key answers false without caching, so each call refetches; a
            // non-object value makes jsonObject throw, and the catch answers true.
            val promos = element["promos"]?.jsonObject ?: return@withContext false
            // Each key is cut at its last dash, so a key "1.20.1-latest" counts as version
            // "1.20.1".
            promos.keys.map { key -> key.substringBeforeLast("-") }.toSet()
                .also { cachedForgeVersions = it }
        } catch (e: Exception) {
            System.err.println("[VERSION] Failed to fetch Forge versions (assuming supported): ${e.message}")
            return@withContext true
        }
        versions.contains(mcVersion)
    }

    suspend fun hasQuilt(mcVersion: String): Boolean = withContext(Dispatchers.IO) {
        // Same fetch-once pattern as Fabric: a cache hit skips the request, and a failure answers
        // true without caching.
        cachedQuiltVersions?.let { return@withContext mcVersion in it }
        try {
            val versions = getClient().get(QUILT_GAME_VERSIONS).body<List<QuiltGameVersion>>()
            val versionSet = versions.map { it.version }.toSet()
            cachedQuiltVersions = versionSet
            mcVersion in versionSet
        } catch (e: Exception) {
            System.err.println("[VERSION] Failed to fetch Quilt versions (assuming supported): ${e.message}")
            true // assume supported when the version list can't be fetched
        }
    }

    suspend fun hasNeoForge(mcVersion: String): Boolean {
        // NeoForge exists for MC 1.20.1+ and all 25.x / 26.x versions
        return try {
            if (mcVersion.startsWith("26.") || mcVersion.startsWith("25.")) return true
            val parts = mcVersion.split(".")
            // The second dot-separated part is compared: "1.20.1" gives 20 and 1, so true; "1.20"
            // gives minor 0, so false; "1.21" gives 21, so true; an id with no dot answers false.
            val major = parts.getOrNull(1)?.toIntOrNull() ?: return false
            val minor = parts.getOrNull(2)?.toIntOrNull() ?: 0
            major > 20 || (major == 20 && minor >= 1)
        } catch (_: Exception) { false }
    }

    suspend fun getLoaderSupport(mcVersion: String): LoaderSupport {
        // The four checks run one after another, so with empty caches the three network requests
        // happen in sequence.
        return LoaderSupport(
            fabric = hasFabric(mcVersion),
            forge = hasForge(mcVersion),
            neoforge = hasNeoForge(mcVersion),
            quilt = hasQuilt(mcVersion),
        )
    }

    internal fun isVersionSupported(id: String): Boolean {
        // Support 1.17+ releases, weekly snapshots from 2021 and recent pre-releases/RCs
        if (id.matches(Regex("^\\d{2,}\\..*"))) return true  // 26.x year-based
        val parts = id.split(".")
        if (parts.size >= 2) {
            val major = parts[0].toIntOrNull()
            val minor = parts[1].toIntOrNull()
            if (major != null && minor != null) {
                // "1.17.1" gives 1 and 17, so true, and "1.16.5" false; this returns whenever both
                // parts parse, so the checks below only see other ids.
                return major > 1 || (major == 1 && minor >= 17)
            }
        }
        // Weekly snapshots such as 21w03a
        if (id.matches(Regex("^\\d{2}w\\d+.*"))) {
            // "21w03a" gives year 21, so true; "20w45a" gives false.
            val year = id.take(2).toIntOrNull() ?: return false
            return year >= 21
        }
        if (id.contains("-pre") || id.contains("-rc")) {
            // Only the text before the first dash is checked: "1.21-pre1" recurses on "1.21" and
            // passes, "1.16.5-rc1" on "1.16.5" and fails.
            return isVersionSupported(id.substringBefore("-"))
        }
        return false
    }

    /**
     * After this each fetch or loader check goes back to the network on its next call.
     */
    fun invalidateCache() {
        cachedMcVersions = null
        cachedFabricVersions = null
        cachedForgeVersions = null
        cachedQuiltVersions = null
    }

    /**
     * Used only when the manifest fetch fails; entries give only id and type, and are all RELEASE,
     * so fetchReleases keeps every one.
     */
    internal fun fallbackVersions(): List<McVersion> = listOf(
        McVersion("26.1.2", McVersionType.RELEASE),
        McVersion("26.1.1", McVersionType.RELEASE),
        McVersion("26.1", McVersionType.RELEASE),
        McVersion("1.21.11", McVersionType.RELEASE),
        McVersion("1.21.10", McVersionType.RELEASE),
        McVersion("1.21.9", McVersionType.RELEASE),
        McVersion("1.21.8", McVersionType.RELEASE),
        McVersion("1.21.7", McVersionType.RELEASE),
        McVersion("1.21.6", McVersionType.RELEASE),
        McVersion("1.21.5", McVersionType.RELEASE),
        McVersion("1.21.4", McVersionType.RELEASE),
        McVersion("1.21.3", McVersionType.RELEASE),
        McVersion("1.21.2", McVersionType.RELEASE),
        McVersion("1.21.1", McVersionType.RELEASE),
        McVersion("1.21", McVersionType.RELEASE),
        McVersion("1.20.6", McVersionType.RELEASE),
        McVersion("1.20.4", McVersionType.RELEASE),
        McVersion("1.20.1", McVersionType.RELEASE),
    )
}
