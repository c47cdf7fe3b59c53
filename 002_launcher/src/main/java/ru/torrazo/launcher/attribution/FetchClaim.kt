package ru.torrazo.launcher.attribution

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.retry
import io.ktor.client.request.preparePost
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Asks POST /api/launcher/attr/claim for this install's AttributionClaim.
// Returns null when the response status is not a success. Retries are
// turned off for this request.
suspend fun fetchClaim(client: HttpClient, baseUrl: String): AttributionClaim? = try {
    val response =
        client.preparePost("$baseUrl/api/launcher/attr/claim") {
            // Only one attempt is made, so a failed claim returns null at once instead of being
            // re-posted.
            retry { noRetry() }
        }.execute()
    // The body is decoded only for success statuses.
    if (!response.status.isSuccess()) {
        null
    } else {
        response.body<AttributionClaim>()
    }
} catch (e: CancellationException) {
    // Rethrown before the catch-all below so that cancelling the caller is not swallowed and
    // turned into a null claim.
    throw e
} catch (e: Exception) {
    // Any other failure (transport, decoding, a null body) counts as no claim.
    null
}
