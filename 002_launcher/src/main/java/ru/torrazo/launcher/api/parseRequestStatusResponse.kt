/*
 * Decodes the response body text into a SkinRequestStatus via SkinLibraryParsing.json; decode
 * errors throw.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

internal suspend fun parseRequestStatusResponse(response: HttpResponse): SkinRequestStatus =
    SkinLibraryParsing.json.decodeFromString(SkinRequestStatus.serializer(), response.bodyAsText())
