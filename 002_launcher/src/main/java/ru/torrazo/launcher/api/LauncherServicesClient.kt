/*
 * Wraps three launcher service calls (load profile, share a diagnostic report, revoke a shared
 * report) so that failures come back as ServiceResult values. Each call runs under a 10-second
 * timeout. Timeouts and ordinary exceptions become Unavailable, but any other cancellation is
 * rethrown. readBounded reads a response body up to a size cap, and failure turns HTTP status
 * codes into results.
 */
package ru.torrazo.launcher.api

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import java.util.concurrent.CancellationException
import ru.torrazo.launcher.diagnostic.DiagnosticReport

/**
 * baseUrl is a function that is called on every request, so a changed base URL applies to the next
 * call.
 */
class LauncherServicesClient(
    internal val client: HttpClient,
    internal val baseUrl: () -> String = { AlteraApi.baseUrl },
) {
    suspend fun profile(token: String): ServiceResult<LauncherProfile> = try {
        withTimeout(10_000) {
            client.prepareGet("${baseUrl()}/api/launcher/profile") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }.execute { profileResponse(it) }
        }
    } catch (_: TimeoutCancellationException) {
        ServiceResult.Unavailable
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ServiceResult.Unavailable
    }

    suspend fun share(token: String, report: DiagnosticReport): ServiceResult<SharedReport> = try {
        withTimeout(10_000) {
            client.preparePost("${baseUrl()}/api/launcher/support/reports") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(report.json())
            }.execute { shareResponse(it) }
        }
    } catch (_: TimeoutCancellationException) {
        ServiceResult.Unavailable
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ServiceResult.Unavailable
    }

    suspend fun revoke(token: String, report: SharedReport): ServiceResult<Unit> = try {
        // revokeReport receives the token and builds the request itself; this method only adds the
        // timeout and maps errors to results.
        withTimeout(10_000) { revokeReport(report, token) }
    } catch (_: TimeoutCancellationException) {
        ServiceResult.Unavailable
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ServiceResult.Unavailable
    }

    // Reads at most limit + 1 bytes; returns null when the body is longer than limit.
    internal suspend fun io.ktor.client.statement.HttpResponse.readBounded(limit: Int): String? {
        val channel = bodyAsChannel()
        // The spare byte tells an exact-limit body from a longer one: with limit 4, a 4-byte body
        // decodes, while a 10-byte body fills all 5 slots and returns null.
        val bytes = ByteArray(limit + 1)
        var offset = 0
        while (offset < bytes.size) {
            val read = channel.readAvailable(bytes, offset, bytes.size - offset)
            if (read < 0) break
            // A zero-byte read yields before retrying and leaves offset unchanged.
            if (read == 0) yield()
            offset += read
        }
        channel.cancel(null)
        return if (offset > limit) null else bytes.decodeToString(0, offset)
    }

    // Any unlisted status, such as 500, becomes Unavailable.
    internal fun failure(status: Int) = when (status) {
        401 -> ServiceResult.Unauthorized
        403 -> ServiceResult.Forbidden
        404 -> ServiceResult.NotFound
        429 -> ServiceResult.RateLimited
        else -> ServiceResult.Unavailable
    }
}
