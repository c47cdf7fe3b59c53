/*
 * Both 200 and 404 count as success; other statuses go to failure.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse

internal fun LauncherServicesClient.revokeResponse(response: HttpResponse): ServiceResult<Unit> {
    return if (response.status.value in setOf(200, 404)) ServiceResult.Ok(Unit) else failure(response.status.value)
}
