package ru.torrazo.launcher.api

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.torrazo.launcher.model.SsoEventReport

internal class AlteraApiReportSso3(private val payload: SsoEventReport) {
    suspend operator fun invoke() {
        // Failures are swallowed; the report is best-effort.
        AlteraApi.runCatching {
            // A single attempt is made through the no-retry client, so a lost report is never
            // resent.
            HttpEngine.noRetryClient.post("$baseUrl/api/launcher/sso") {
                contentType(ContentType.Application.Json)
                // The qualified this is needed because, inside the request block, plain this is
                // the request builder.
                setBody(this@AlteraApiReportSso3.payload)
            }
        }
    }
}
