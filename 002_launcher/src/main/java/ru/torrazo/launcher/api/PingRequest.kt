package ru.torrazo.launcher.api

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.torrazo.launcher.model.LauncherPing

/**
 * POST /api/launcher/ping
 * Exceptions глотаются.
 */
internal suspend fun pingRequest(payload: LauncherPing) {
    // Any failure, including a non-2xx status or network error, is dropped here, so the caller
    // never learns whether the ping arrived.
    runCatching {
        AlteraApi.client.post("${AlteraApi.baseUrl}/api/launcher/ping") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
    }
}
