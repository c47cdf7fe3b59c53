package ru.torrazo.launcher.pack

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.torrazo.launcher.api.HttpEngine

/**
 * Resolves file hashes to their Modrinth download coordinates using Modrinth's batch `version_files`
 * endpoint (`POST /v2/version_files`, sha1 algorithm, up to 200 hashes per call). Returns `null` when
 * any chunk fails.
 */
object ModrinthHashLookup {

    /** Returns hash -> canonical Modrinth file, or `null` if the lookup could not complete. */
    suspend fun bySha1(sha1: List<String>): Map<String, RemoteFile>? {
        // An empty request returns an empty map without any network call, not null.
        if (sha1.isEmpty()) return emptyMap()
        val out = HashMap<String, RemoteFile>()
        // Duplicates are dropped before chunking so each hash is sent once; 450 hashes with 10
        // repeats become 440, sent as chunks of 200, 200 and 40.
        for (chunk in sha1.distinct().chunked(CHUNK)) {
            val resp: Map<String, VersionDto> = runCatching {
                val r = HttpEngine.client.post(URL) {
                    contentType(ContentType.Application.Json)
                    setBody(HashRequest(chunk, "sha1"))
                }
                // A non-2xx reply for any chunk abandons the whole lookup, discarding results
                // already gathered from earlier chunks.
                if (!r.status.isSuccess()) return null
                r.body<Map<String, VersionDto>>()
            }.getOrElse { return null }
            out.putAll(match(chunk, resp))
        }
        return out
    }

    /**
     * Picks each hash's canonical file (the one whose sha1 matches) and drops any whose download URL is
     * rejected by [Mrpack.isAllowedUrl].
     */
    internal fun match(asked: List<String>, resp: Map<String, VersionDto>): Map<String, RemoteFile> =
        asked.mapNotNull { hash ->
            val dto = resp[hash] ?: return@mapNotNull null
            // A version can hold several files, so only the file whose own sha1 equals the asked
            // hash is taken; the comparison ignores case.
            val f = dto.files.firstOrNull { it.hashes.sha1.equals(hash, ignoreCase = true) }
                ?: return@mapNotNull null
            if (!Mrpack.isAllowedUrl(f.url)) return@mapNotNull null
            // A blank sha512 becomes null so callers can tell a missing hash from a real one.
            hash to RemoteFile(f.url, f.size, f.hashes.sha512.takeIf { it.isNotBlank() })
        }.toMap()

    private const val URL = "https://api.modrinth.com/v2/version_files"
    private const val CHUNK = 200

    @Serializable data class HashRequest(val hashes: List<String>, val algorithm: String)

    @Serializable
    data class VersionDto(
        @SerialName("project_id") val projectId: String? = null,
        val files: List<FileDto> = emptyList(),
    )

    @Serializable data class FileDto(
        val url: String = "",
        val filename: String = "",
        val size: Long = 0,
        val hashes: HashesDto = HashesDto(),
    )

    /**
     * Defaults let a response missing these fields still decode; an empty sha1 never matches a
     * non-empty hash.
     */
    @Serializable data class HashesDto(val sha1: String = "", val sha512: String = "")
}
