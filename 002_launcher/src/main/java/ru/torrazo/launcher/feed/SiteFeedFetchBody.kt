package ru.torrazo.launcher.feed

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Возвращает тело ленты: по сети либо, для файлового URL, из файла.
 * При неуспешном HTTP-статусе возвращает null.
 */
internal suspend fun fetchBody(url: String, client: HttpClient): String? =
    if (SiteFeed.isFileUrl(url)) {
        // File reads block, so they run on the IO dispatcher instead of the caller's thread.
        withContext(Dispatchers.IO) { fetchFileBody(url) }
    } else {
        val response = client.request(url) { method = HttpMethod.Get }
        // Error statuses yield null instead of their body, so an error page is never parsed as
        // feed.
        if (response.status.isSuccess()) response.bodyAsText() else null
    }

/** `file:` URL ленты — читаем с диска. */
internal fun fetchFileBody(url: String): String = Files.readString(Path.of(URI(url)))
