package ru.torrazo.launcher.api

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import ru.torrazo.launcher.anticheat.ViolationSignals
import ru.torrazo.launcher.anticheat.tokenNamesAccount
import ru.torrazo.launcher.auth.TokenSession

/** POST сигналов с bearer-токеном. */
internal suspend fun reportViolations(generation: Long, nick: String, payload: ViolationSignals) {
    // Without a fresh token for this session generation there is nothing to send, so the report is
    // dropped.
    val access = TokenSession.ensureAccessToken(expectedGeneration = generation)
        ?: return
    // The session may have changed while the token was fetched; a token from another generation or
    // naming another account is never used for this nick.
    if (TokenSession.generation != generation || !access.tokenNamesAccount(nick)) return
    val status = try {
        AlteraApi.violationClient.preparePost("${AlteraApi.baseUrl}/api/launcher/violations") {
            header(HttpHeaders.Authorization, "Bearer $access")
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.execute { it.status.value }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        System.err.println("[anticheat] signal_delivery=unavailable")
        return
    }
    // Only 202 counts as accepted; any other status is logged but not retried.
    if (status != 202) {
        System.err.println("[anticheat] signal_delivery=not_accepted")
    }
}
