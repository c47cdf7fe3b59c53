/*
 * Turns an upload response body into the uploaded LibrarySkin.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

internal suspend fun parseUploadResponse(response: HttpResponse): SkinApiResult<LibrarySkin> {
    // A null skin becomes a malformed Failure with the HTTP status; invalid JSON throws.
    val skin = SkinLibraryParsing.json
        .decodeFromString(UploadedSkin.serializer(), response.bodyAsText()).skin
        ?: return SkinApiResult.Failure(SkinLibraryParsing.malformed(response.status.value))
    return SkinApiResult.Ok(skin)
}
