/*
 * Fetches a profile with a session token and retries once with a forced refresh after
 * Unauthorized. It returns Unauthorized whenever the generation differs from expected between
 * steps.
 */
@file:JvmName("LauncherProfileRepositoryKt")

package ru.torrazo.launcher.api

suspend fun requestBoundProfile(
    username: String,
    expected: Long,
    generation: () -> Long,
    token: suspend (Boolean, Long) -> String?,
    fetch: suspend (String) -> ServiceResult<LauncherProfile>,
): ServiceResult<LauncherProfile> {
    val access = token(false, expected) ?: return ServiceResult.Unauthorized
    if (generation() != expected) return ServiceResult.Unauthorized
    var result = fetch(access)
    if (generation() != expected) return ServiceResult.Unauthorized
    // Retry once with a forcibly refreshed token
    if (result is ServiceResult.Unauthorized) {
        val renewed = token(true, expected) ?: return ServiceResult.Unauthorized
        if (generation() != expected) return ServiceResult.Unauthorized
        result = fetch(renewed)
    }
    if (generation() != expected) return ServiceResult.Unauthorized
    // An Ok profile with no player, or with a player name that differs from the requested one
    // ignoring case, becomes Unavailable.
    if (result is ServiceResult.Ok && result.value.player?.username?.lowercase() != username.lowercase())
        return ServiceResult.Unavailable
    return result
}
