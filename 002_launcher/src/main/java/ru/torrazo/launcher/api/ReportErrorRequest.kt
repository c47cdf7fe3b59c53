package ru.torrazo.launcher.api

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.torrazo.launcher.model.LauncherErrorReport

/**
 * POST /api/launcher/error
 * Exceptions глотаются.
 */
internal suspend fun reportErrorRequest(payload: LauncherErrorReport) {
    runCatching {
        // Sent through noRetryClient rather than AlteraApi.client, so a failed error report is
        // attempted once and then silently dropped.
        HttpEngine.noRetryClient.post("${AlteraApi.baseUrl}/api/launcher/error") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
    }
}
