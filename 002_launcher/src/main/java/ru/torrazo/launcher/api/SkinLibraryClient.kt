/*
 * Wraps the launcher's skin-library HTTP endpoints in suspend functions that return SkinApiResult
 * instead of throwing. Each public method sends its request inside call, which turns transport
 * exceptions and non-2xx statuses into Failure values. It then chains map or flatMap to decode the
 * body, and any exception while decoding becomes a malformed-response failure. Reads go through
 * client, while upload, apply, reset and delete go through noRetry. Cancellation is rethrown at
 * both stages so coroutine cancellation still propagates.
 */
package ru.torrazo.launcher.api

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import java.util.concurrent.CancellationException
import ru.torrazo.launcher.system.AppVersion

class SkinLibraryClient(
    private val client: HttpClient,
    private val noRetry: HttpClient,
    private val baseUrl: () -> String,
) {
    /**
     * A getter rather than a stored value, so baseUrl is read again on every request and a changed
     * base URL applies to the next call.
     */
    private val root: String
        get() = baseUrl() + "/api/launcher/skins"

    /**
     * Only this method passes listCall = true, which reaches SkinLibraryParsing.error when the
     * status is not 2xx.
     */
    suspend fun list(token: String): SkinApiResult<SkinLibrary> =
        call(listCall = true) {
            client.get(root) { bearer(token) }
        }.map { response ->
            SkinLibraryParsing.json.decodeFromString(SkinLibrary.serializer(), response.bodyAsText())
        }

    suspend fun png(token: String, id: Long): SkinApiResult<ByteArray> =
        call(listCall = false) {
            client.get("$root/$id/png") {
                bearer(token)
                header(HttpHeaders.Accept, "image/png")
            }
        }.flatMap(::readPngResponse)

    suspend fun upload(
        token: String,
        png: ByteArray,
        name: String,
        variant: SkinVariant,
    ): SkinApiResult<LibrarySkin> =
        call(listCall = false) {
            noRetry.post(root) {
                bearer(token)
                setBody(
                    MultiPartFormDataContent(formData {
                        // The name is trimmed first, then cut; with a limit of 3, "  Knight  "
                        // would be sent as "Kni".
                        append("name", name.trim().take(SkinLibraryApi.NAME_MAX))
                        // Sends the enum constant's name, not its ordinal.
                        append("variant", variant.name)
                        append(
                            "file",
                            png,
                            Headers.build {
                                append(HttpHeaders.ContentType, ContentType.Image.PNG.toString())
                                append(HttpHeaders.ContentDisposition, "filename=\"skin.png\"")
                            },
                        )
                    }),
                )
            }
        }.flatMap(::parseUploadResponse)

    suspend fun apply(token: String, id: Long): SkinApiResult<Long> =
        call(listCall = false) {
            noRetry.post("$root/$id/apply") { bearer(token) }
        }.flatMap { response -> requestId(response) }

    suspend fun reset(token: String): SkinApiResult<Long> =
        call(listCall = false) {
            noRetry.post("$root/reset") { bearer(token) }
        }.flatMap { response -> requestId(response) }

    suspend fun requestStatus(token: String, requestId: Long): SkinApiResult<SkinRequestStatus> =
        call(listCall = false) {
            client.get("$root/requests/$requestId") { bearer(token) }
        }.map { response ->
            SkinLibraryParsing.json.decodeFromString(SkinRequestStatus.serializer(), response.bodyAsText())
        }

    suspend fun delete(token: String, id: Long): SkinApiResult<Unit> =
        call(listCall = false) {
            noRetry.delete("$root/$id") { bearer(token) }
        }.map { }

    /**
     * A body that parses but lacks requestId is reported as malformed with the response's real
     * status. A body that fails to parse throws, and flatMap turns that into malformed(200)
     * instead.
     */
    private suspend fun requestId(response: HttpResponse): SkinApiResult<Long> {
        val id = SkinLibraryParsing.json
            .decodeFromString(SkinRequestRef.serializer(), response.bodyAsText())
            .requestId
        return if (id != null) SkinApiResult.Ok(id)
        else SkinApiResult.Failure(SkinLibraryParsing.malformed(response.status.value))
    }

    private fun HttpRequestBuilder.bearer(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
        // Every request also identifies the launcher version.
        header("X-Altera-Client", "launcher/${AppVersion.current}")
    }

    // Non-2xx responses become API errors; any other failure is reported as a network error.
    private suspend fun call(
        listCall: Boolean = false,
        request: suspend () -> HttpResponse,
    ): SkinApiResult<HttpResponse> =
        try {
            val response = request()
            if (response.status.value in 200..299) {
                // The body is left unread here; the caller's map or flatMap decodes it.
                SkinApiResult.Ok(response)
            } else {
                // Reading the error body can itself fail. An empty string is used then, so the
                // status and Retry-After header still produce an error.
                val body = runCatching { response.bodyAsText() }.getOrDefault("")
                SkinApiResult.Failure(
                    SkinLibraryParsing.error(
                        status = response.status.value,
                        body = body,
                        retryAfter = response.headers[HttpHeaders.RetryAfter],
                        listCall = listCall,
                    ),
                )
            }
        } catch (cancellation: CancellationException) {
            // This must stay ahead of the generic catch, which would otherwise report cancellation
            // as a network error.
            throw cancellation
        } catch (_: Exception) {
            SkinApiResult.Failure(
                SkinApiError(
                    code = "NETWORK",
                    httpStatus = 0,
                    message = "Нет связи с сервером — проверьте интернет",
                ),
            )
        }

    private suspend fun <A, B> SkinApiResult<A>.map(f: suspend (A) -> B): SkinApiResult<B> =
        flatMap { a -> SkinApiResult.Ok(f(a)) }

    private suspend fun <A, B> SkinApiResult<A>.flatMap(
        f: suspend (A) -> SkinApiResult<B>,
    ): SkinApiResult<B> =
        when (this) {
            is SkinApiResult.Ok -> try {
                f(value)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Status 200 is used because flatMap only runs f on Ok values, and call creates
                // those only for 2xx responses.
                SkinApiResult.Failure(SkinLibraryParsing.malformed(200))
            }
            is SkinApiResult.Failure -> this
        }
}
