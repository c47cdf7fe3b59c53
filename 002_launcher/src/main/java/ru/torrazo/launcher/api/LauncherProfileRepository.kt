/*
 * Caches the current user's launcher profile behind a mutex, keyed by the lowercased username and
 * the token session generation. load resets the cache when either key changes and returns an
 * unexpired entry as is. Otherwise it fetches through requestBoundProfile and stores the result
 * with a deadline on the nanoTime clock. clear puts all state back to empty.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.torrazo.launcher.auth.TokenSession

object LauncherProfileRepository {
    private val mutex = Mutex()
    private var owner: String? = null
    private var cached: ServiceResult<LauncherProfile>? = null
    private var until = 0L
    private var generation = -1L

    suspend fun load(username: String): ServiceResult<LauncherProfile> = mutex.withLock {
        val key = username.lowercase()
        val expectedGeneration = TokenSession.generation
        // A different user or a new token session invalidates the cache
        if (owner != key || generation != expectedGeneration) {
            owner = key
            cached = null
            until = 0L
            generation = expectedGeneration
        }
        if (System.nanoTime() < until) cached?.let { return it }
        val result = requestBoundProfile(
            username = key,
            expected = expectedGeneration,
            generation = { TokenSession.generation },
            token = { force, expected -> TokenSession.ensureAccessToken(force, expected) },
            fetch = LauncherServicesApi::profile,
        )
        // If the session changed during the fetch, the result is dropped, so it is never cached
        // under the older generation.
        if (TokenSession.generation != expectedGeneration) {
            cached = null
            until = 0L
            return ServiceResult.Unauthorized
        }
        cached = result
        // Ok and RateLimited results are kept for 30 seconds, and every other result for 5
        // seconds.
        until = System.nanoTime() + if (result is ServiceResult.Ok || result is ServiceResult.RateLimited) 30_000_000_000L else 5_000_000_000L
        result
    }

    suspend fun clear() = mutex.withLock {
        owner = null
        cached = null
        until = 0
        generation = -1
    }
}
