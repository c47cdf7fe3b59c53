/*
 * Revokes a shared report: the id is the last segment of its URL path, sent in an authorized
 * DELETE.
 */
package ru.torrazo.launcher.api

import io.ktor.client.request.header
import io.ktor.client.request.prepareDelete
import io.ktor.http.HttpHeaders

import java.net.URI

internal suspend fun LauncherServicesClient.revokeReport(
    report: SharedReport,
    token: String,
): ServiceResult<Unit> {
    val path = URI(report.url).path
    val id = path.substringAfterLast('/')
    // Ids other than exactly 48 lowercase hex characters return Unavailable without any request.
    if (!Regex("[a-f0-9]{48}").matches(id)) return ServiceResult.Unavailable
    return client.prepareDelete("${baseUrl()}/api/launcher/support/reports/$id") {
        header(HttpHeaders.Authorization, "Bearer $token")
    }.execute { response -> revokeResponse(response) }
}
