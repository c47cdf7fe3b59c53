package ru.torrazo.launcher.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Единый HTTP-клиент лаунчера.
 *
 * Возможности:
 *  - JSON (kotlinx.serialization);
 *  - потоковое скачивание больших файлов с прогрессом и лимитом размера;
 *  - автоматические повторы с экспоненциальной задержкой при сетевых ошибках и 5xx.
 */
object HttpEngine {

    /** Версия лаунчера в User-Agent. По умолчанию — текущая. */
    var launcherVersion: String = ru.torrazo.launcher.system.AppVersion.current

    /** Единый JSON-парсер для всего лаунчера. */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // With coerceInputValues, a null or unknown enum value for a non-null field with a default
        // falls back to that default.
        coerceInputValues = true
        encodeDefaults = false
    }

    /** `-Daltera.mirror=URL`: запрос к https://HOST/PATH?Q уходит на URL/HOST/PATH?Q (читается при каждом запросе). */
    private fun HttpClientConfig<*>.mirror() = install(createClientPlugin("AlteraMirror") {
        onRequest { request, _ ->
            val mirror = System.getProperty("altera.mirror")?.trimEnd('/') ?: return@onRequest
            val target = request.url.buildString()
            // Only https targets are rewritten; other schemes, including an already rewritten
            // mirror URL, pass through unchanged.
            if (!target.startsWith("https://")) return@onRequest
            // The original query is already inside target, so the parameters are cleared first;
            // otherwise takeFrom would leave them in place next to the query parsed from the new
            // string.
            request.url.parameters.clear()
            request.url.takeFrom("$mirror/${target.removePrefix("https://")}")
        }
    })

    /** Основной клиент: JSON + автоматические повторы. */
    val client: HttpClient by lazy {
        HttpClient(CIO) {
            mirror()
            install(ContentNegotiation) { json(json) }

            install(HttpRequestRetry) {
                // Each rule allows up to 3 retries, so one call makes at most 4 attempts.
                retryOnServerErrors(maxRetries = 3)
                retryOnException(maxRetries = 3, retryOnTimeout = true)
                exponentialDelay()
            }

            // Таймауты для API-вызовов. Для потокового скачивания они переопределяются
            // локально через timeout{} в downloadFile.
            install(HttpTimeout) {
                connectTimeoutMillis = 8_000
                requestTimeoutMillis = 20_000
                socketTimeoutMillis = 20_000
            }

            defaultRequest {
                header(HttpHeaders.UserAgent, "altera-launcher/$launcherVersion")
                header(HttpHeaders.Accept, "application/json")
            }

            install(Logging) { level = LogLevel.NONE }
            followRedirects = true
        }
    }

    /** Клиент без повторов. */
    val noRetryClient: HttpClient by lazy {
        HttpClient(CIO) {
            mirror()
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                connectTimeoutMillis = 8_000
                requestTimeoutMillis = 20_000
                socketTimeoutMillis = 20_000
            }
            defaultRequest {
                header(HttpHeaders.UserAgent, "altera-launcher/$launcherVersion")
                header(HttpHeaders.Accept, "application/json")
            }
            followRedirects = true
        }
    }

    /** Защитный лимит на размер скачиваемого файла: 1 ГиБ. */
    const val MAX_DOWNLOAD_BYTES: Long = 1L shl 30

    /**
     * Потоково скачивает файл на диск, не держа его целиком в памяти.
     * Запись атомарная: сначала во временный .part-файл, затем move.
     *
     * @param maxBytes жёсткий лимит на размер.
     * @param onProgress коллбек (скачано, всего) — для UI-прогресса.
     * @return фактически скачанное число байт.
     */
    suspend fun downloadFile(
        url: String,
        destination: Path,
        maxBytes: Long = MAX_DOWNLOAD_BYTES,
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null,
    ): Long {
        // A mutable holder passed into the body handler; its value is what this function returns
        // after the move.
        val written = kotlin.jvm.internal.Ref.LongRef()
        // Если в контексте есть DownloadMonitor — регистрируем эту закачку в нём.
        val downloads = kotlin.coroutines.coroutineContext[DownloadMonitor.Key]
        val downloadId = downloads?.begin()
        val tmp = destination.resolveSibling("${destination.fileName}.part")
        // The outer try/finally ends the monitor registration on success, failure and cancellation
        // alike.
        try {
        try {
            // Таймауты скачивания щедрее общих, чтобы большие файлы не обрывались посреди передачи.
            client.prepareGet(url) {
                // These per-request values override the client-wide HttpTimeout settings for this
                // call only.
                timeout {
                    requestTimeoutMillis = 600_000
                    socketTimeoutMillis = 120_000
                    connectTimeoutMillis = 30_000
                }
            }.execute { r -> downloadFileBody(r, url, maxBytes, tmp, written, downloads, downloadId, onProgress) }
            try {
                // ATOMIC_MOVE may throw when it is unsupported or the target already exists; the
                // fallback is a plain move that overwrites.
                Files.move(tmp, destination, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: Exception) {
                Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Throwable) {
            // Не оставляем битый .part — следующий запуск начнёт загрузку с нуля.
            runCatching { Files.deleteIfExists(tmp) }
            // Rethrowing keeps the original error, including coroutine cancellation, after the
            // .part cleanup.
            throw e
        }
        return written.element
        } finally {
            // downloads is non-null here, because downloadId is only set when a monitor exists.
            if (downloadId != null) downloads.end(downloadId)
        }
    }

    /**
     * Best-effort запрос, возвращающий тело как строку или null при ошибке.
     * Для проба контрольных сумм Maven (.sha1) — их отсутствие не должно падать.
     */
    suspend fun getTextOrNull(url: String): String? = runCatching {
        client.get(url).bodyAsText()
    }.getOrNull()

    /**
     * Скачивает Maven-артефакт и сверяет SHA-1 с соседним .sha1, если он есть.
     * Если .sha1 недоступен или некорректен — сверка пропускается.
     */
    suspend fun downloadMavenVerified(
        url: String,
        destination: Path,
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null,
    ): Long {
        val written = downloadFile(url, destination, onProgress = onProgress)
        // Without expectSuccess a 404 still returns its body as text; the 40-hex check below
        // rejects such pages. Example: "ab12…  lib.jar" yields its first token, lowercased.
        val expected = getTextOrNull("$url.sha1")
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.firstOrNull()
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }
        if (expected != null) {
            ru.torrazo.launcher.util.IntegrityVerifier.verifySha1(destination, expected)
        }
        return written
    }

    /**
     * Скачивает файл и сверяет с ожидаемыми хешами [expectedSha1] и [expectedSha256], если они заданы.
     * Пустое значение или null — сверка по этому хешу пропускается.
     */
    suspend fun downloadFileVerified(
        url: String,
        destination: Path,
        expectedSha1: String? = null,
        expectedSha256: String? = null,
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null,
    ): Long {
        val written = downloadFile(url, destination, onProgress = onProgress)
        // Null or blank skips the check; any other value is passed to the verifier as is.
        if (!expectedSha1.isNullOrBlank()) {
            ru.torrazo.launcher.util.IntegrityVerifier.verifySha1(destination, expectedSha1)
        }
        if (!expectedSha256.isNullOrBlank()) {
            ru.torrazo.launcher.util.IntegrityVerifier.verifySha256(destination, expectedSha256)
        }
        return written
    }

    fun close() = client.close()
}
