/*
 * Checks a 201 reply for a newly shared report and builds the report's URL from the returned id.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse

internal suspend fun LauncherServicesClient.shareResponse(response: HttpResponse): ServiceResult<SharedReport> {
    if (response.status.value != 201) return failure(response.status.value)
    val body = response.readBounded(4 * 1024) ?: return ServiceResult.Unavailable
    val created = HttpEngine.json.decodeFromString(CreatedReport.serializer(), body)
    // With now at 1,000,000 ms, accepted expiresAt values run from 1,000,001 to 87,460,000.
    val now = System.currentTimeMillis()
    // Expiry must lie in the future and at most one day plus one minute ahead.
    return if (created.success &&
        Regex("[a-f0-9]{48}").matches(created.id) &&
        created.expiresAt > now &&
        created.expiresAt <= now + 24 * 3_600_000L + 60_000L
    ) {
        // The id has already matched 48 lowercase hex characters before it is put into the URL.
        ServiceResult.Ok(SharedReport("https://api.reports.example/api/launcher/support/reports/${created.id}", created.expiresAt))
    } else {
        ServiceResult.Unavailable
    }
}
