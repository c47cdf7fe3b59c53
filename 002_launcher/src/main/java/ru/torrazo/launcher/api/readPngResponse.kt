package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes

/**
 * Bytes are only counted, not checked as PNG. A Failure carries the HTTP status code through
 * malformed.
 */
internal suspend fun readPngResponse(response: HttpResponse): SkinApiResult<ByteArray> {
    val bytes = response.readRawBytes()
    // An empty body or one larger than 64 KiB is treated as malformed.
    return if (bytes.size in 1..65_536) SkinApiResult.Ok(bytes)
    else SkinApiResult.Failure(SkinLibraryParsing.malformed(response.status.value))
}
