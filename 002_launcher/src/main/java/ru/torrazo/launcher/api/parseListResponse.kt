/*
 * Decodes the response body text into a SkinLibrary via SkinLibraryParsing.json; decoding errors
 * propagate.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

internal suspend fun parseListResponse(response: HttpResponse): SkinLibrary =
    SkinLibraryParsing.json.decodeFromString(SkinLibrary.serializer(), response.bodyAsText())
