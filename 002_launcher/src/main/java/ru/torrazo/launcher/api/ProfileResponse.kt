/*
 * Maps a profile reply to a result: non-200 statuses go to failure, and Ok needs success plus a
 * non-null player.
 */
package ru.torrazo.launcher.api

import io.ktor.client.statement.HttpResponse

internal suspend fun LauncherServicesClient.profileResponse(response: HttpResponse): ServiceResult<LauncherProfile> {
    if (response.status.value != 200) return failure(response.status.value)
    // A null from the bounded read becomes Unavailable.
    val body = response.readBounded(16 * 1024) ?: return ServiceResult.Unavailable
    val profile = HttpEngine.json.decodeFromString(LauncherProfile.serializer(), body)
    return if (profile.success && profile.player != null) ServiceResult.Ok(profile) else ServiceResult.Unavailable
}
