package ru.torrazo.launcher.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.model.ModVersion

object ModrinthApi {
    private const val BASE = "https://api.modrinth.com/v2"
    /**
     * A getter, not a stored val, so every call reads HttpEngine.client afresh.
     */
    private val client get() = HttpEngine.client

    suspend fun search(
        query: String,
        mcVersion: String? = null,
        loader: String? = null,
        category: String? = null,
        limit: Int = 20,
        offset: Int = 0,
        projectType: String = "mod",
    ): List<ModSearchResult> {
        // Any error, network or decoding, yields an empty list and a stderr line, so callers never
        // see an exception from search.
        return try {
            val facets = buildFacets(mcVersion, loader, category, projectType)

            val response: ModrinthSearchResponse = client.get("$BASE/search") {
                parameter("query", query)
                parameter("limit", limit)
                parameter("offset", offset)
                // buildFacets always adds the project_type facet, so this check is always true and
                // facets are always sent.
                if (facets.isNotEmpty()) parameter("facets", facets)
            }.body()

            response.hits.map { it.toModSearchResult() }
        } catch (e: Exception) {
            System.err.println("Modrinth search error: ${e.message}")
            emptyList()
        }
    }

    // Latest version for project matching MC version and loader.
    // If pinnedVersion is provided, find that exact version instead of the latest.
    suspend fun getLatestVersion(
        projectId: String,
        mcVersion: String? = null,
        loader: String? = "fabric",
        pinnedVersion: String? = null,
    ): ModVersion? {
        return try {
            val versions: List<ModrinthVersion> = client.get("$BASE/project/$projectId/version") {
                // Filters are JSON array literals in the query string; a null argument drops the
                // filter, so every version of the project can match.
                if (mcVersion != null) parameter("game_versions", """["$mcVersion"]""")
                if (loader != null) parameter("loaders", """["$loader"]""")
            }.body()

            val chosen = when {
                !pinnedVersion.isNullOrBlank() -> {
                    val pin = pinnedVersion
                    versions.firstOrNull { it.versionNumber == pin }
                        ?: run {
                            System.err.println("Modrinth: pinned '$pin' not found for $projectId — using latest release")
                            null
                        }
                }
                else -> null
            } ?: versions.firstOrNull { it.versionType == "release" } ?: versions.firstOrNull()

            chosen?.toModVersion()
        } catch (e: Exception) {
            System.err.println("Modrinth version error: ${e.message}")
            null
        }
    }

    // Resolves mod dependencies that are not yet installed.
    // Returns full project info (name + icon) for each dependency.
    suspend fun resolveDependencies(
        projectId: String,
        mcVersion: String,
        loader: String = "fabric",
        installedIds: Set<String> = emptySet(),
    ): List<ResolvedDependency> {
        return try {
            val versions: List<ModrinthVersion> = client.get("$BASE/project/$projectId/version") {
                parameter("game_versions", """["$mcVersion"]""")
                parameter("loaders", """["$loader"]""")
            }.body()

            // Only the first entry of the filtered reply is used, with no release-type preference,
            // so dependencies may come from a beta or alpha.
            val latest = versions.firstOrNull() ?: return emptyList()
            val deps = latest.dependencies
                .filter {
                    // Optional dependencies are returned alongside required ones; the caller tells
                    // them apart by dependencyType. Entries without a projectId are skipped
                    // because they can't be looked up.
                    it.dependencyType in listOf("required", "optional") &&
                        it.projectId != null &&
                        it.projectId !in installedIds
                }

            if (deps.isEmpty()) return emptyList()

            val depIds = deps.mapNotNull { it.projectId }.distinct()

            // One bulk request instead of a separate getProject() call per dependency.
            val projectsById = getProjects(depIds).associateBy { it.id }

            // Dependencies missing from the bulk reply are dropped silently. A project listed
            // twice in deps yields two entries, since only the ids sent are deduplicated.
            deps.mapNotNull { dep ->
                val p = projectsById[dep.projectId] ?: return@mapNotNull null
                ResolvedDependency(
                    p.id,
                    p.slug,
                    p.title,
                    p.description,
                    p.iconUrl,
                    dep.dependencyType,
                )
            }
        } catch (e: Exception) {
            System.err.println("Dependency resolution error: ${e.message}")
            emptyList()
        }
    }

    // Single-project lookup — returns the full ModrinthProject object, or null on miss / failure.
    suspend fun getProject(idOrSlug: String): ModrinthProject? {
        return try {
            client.get("$BASE/project/$idOrSlug").body<ModrinthProject?>()
        } catch (e: Exception) {
            null
        }
    }

    // Bulk project lookup: GET /projects?ids=["a","b"] — one round-trip for many projects.
    suspend fun getProjects(ids: List<String>): List<ModrinthProject> {
        // Empty input short-circuits without a request, so an empty list here never means a failed
        // call.
        if (ids.isEmpty()) return emptyList()
        return try {
            // Modrinth expects the param as a JSON-style array literal: ["a","b","c"]
            val idsParam = ids.joinToString(",") { "\"$it\"" }
            client.get("$BASE/projects") {
                parameter("ids", "[$idsParam]")
            }.body<List<ModrinthProject>>()
        } catch (e: Exception) {
            // Any failure yields an empty list, which callers can't tell apart from "no projects
            // found".
            emptyList()
        }
    }

    // Bulk SHA-512 → projectId resolution via Modrinth's /version_files endpoint.
    //
    // The reply is a map keyed by the input hashes — a hash that didn't match a Modrinth version
    // is simply absent. Returned set holds the distinct `project_id`s of matched hashes.
    suspend fun projectIdsByHashes(sha512Hashes: List<String>): Set<String> {
        if (sha512Hashes.isEmpty()) return emptySet()
        return try {
            val resp: Map<String, VersionFileHit> = client.post("$BASE/version_files") {
                contentType(ContentType.Application.Json)
                setBody(VersionFilesRequest(hashes = sha512Hashes, algorithm = "sha512"))
            }.body()
            // Several hashes of one project collapse into one id; unmatched hashes add nothing.
            resp.values.mapNotNull { it.projectId }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    // Bulk hash → full Modrinth version. Same `/version_files` endpoint as `projectIdsByHashes`
    // but returns the full version objects so the caller can read both `projectId` and
    // `versionNumber`.
    // Returns `null` on failure so the caller can distinguish "Modrinth said these aren't there"
    // (empty map) from "Modrinth is unreachable" (null).
    internal suspend fun versionsByHashes(sha512Hashes: List<String>): Map<String, ModrinthVersion>? {
        // An empty map here means "nothing asked", matching the "nothing found" meaning, so null
        // stays reserved for failure.
        if (sha512Hashes.isEmpty()) return emptyMap()
        return try {
            client.post("$BASE/version_files") {
                contentType(ContentType.Application.Json)
                setBody(VersionFilesRequest(hashes = sha512Hashes, algorithm = "sha512"))
            }.body<Map<String, ModrinthVersion>>()
        } catch (e: Throwable) {
            System.err.println("Modrinth version_files error: ${e.message}")
            null
        }
    }

    // Modrinth's `version_files/update` — for each hash, returns the latest version
    // that also satisfies the `loaders` and `gameVersions` filters.
    //
    // Same failure semantics as `versionsByHashes`: returns `null` on network/parse error.
    internal suspend fun latestVersionsByHashes(
        sha512Hashes: List<String>,
        loaders: List<String>,
        gameVersions: List<String>,
    ): Map<String, ModrinthVersion>? {
        if (sha512Hashes.isEmpty()) return emptyMap()
        return try {
            client.post("$BASE/version_files/update") {
                contentType(ContentType.Application.Json)
                setBody(
                    VersionFilesUpdateRequest(
                        hashes = sha512Hashes,
                        algorithm = "sha512",
                        loaders = loaders,
                        gameVersions = gameVersions,
                    )
                )
            }.body<Map<String, ModrinthVersion>>()
        } catch (e: Throwable) {
            System.err.println("Modrinth version_files/update error: ${e.message}")
            null
        }
    }

    private fun buildFacets(
        mcVersion: String?,
        loader: String?,
        category: String?,
        projectType: String,
    ): String {
        val parts = mutableListOf<String>()
        parts += """["project_type:$projectType"]"""
        if (mcVersion != null) parts += """["versions:$mcVersion"]"""
        // Loaders are matched through the categories facet, the same key as category; when both
        // are set, a hit must carry both.
        if (loader != null) parts += """["categories:$loader"]"""
        if (category != null) parts += """["categories:$category"]"""

        // Facets are AND across inner arrays: e.g. type "mod", "1.20.1" and "fabric" give
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]], so every condition
        // must hold.
        return "[${parts.joinToString(",")}]"
    }

}
