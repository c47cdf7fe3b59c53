package ru.torrazo.launcher.api

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.torrazo.launcher.model.TelemetryEvent

internal class AlteraApiReportTelemetry1(private val event: TelemetryEvent) {
    suspend operator fun invoke() {
        // Failures are swallowed; telemetry is best-effort.
        AlteraApi.runCatching {
            // Only a copy with error set to null is posted, so the caller's event keeps its error.
            HttpEngine.noRetryClient.post("$baseUrl/api/installer/stats") {
                // The JSON content type is what makes the client serialize the event body.
                contentType(ContentType.Application.Json)
                // The last field of the event is cleared before sending.
                setBody(this@AlteraApiReportTelemetry1.event.copy(error = null))
            }
        }
    }
}
