/*
 * Keeps one login session's access and refresh tokens in memory, persists the refresh token
 * through SessionRefreshStore, and renews the access token with the injected refresh call. Each
 * login, logout, rejection or storage failure raises a generation counter, and every suspended
 * step compares against the generation it started under, so results belonging to an older session
 * are dropped. The plain lock guards quick reads and writes of the state, while the state's
 * coroutine Mutex serialises refresh requests without holding that lock across the network call.
 * withAccessToken builds on ensureAccessToken and retries once with a forced refresh.
 */
package ru.torrazo.launcher.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.torrazo.launcher.api.RefreshOutcome
import ru.torrazo.launcher.model.JwtUser

internal class SessionGeneration(
    private val store: SessionRefreshStore,
    private val refresh: suspend (String) -> RefreshOutcome,
    private val reportEvent: (String) -> Unit = {},
    private val storageFailure: () -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis
) {
    private val stateLock = Any()
    // Replaced as a whole and only read or written under stateLock.
    private var state = State()

    // Every freshly constructed state gets its own refresh mutex; copies keep it.
    private data class State(
        val generation: Long = 0,
        val access: String? = null,
        val freshUntil: Long = 0,
        val refresh: String? = null,
        val refreshLoaded: Boolean = false,
        val lastFailAt: Long? = null,
        val user: JwtUser? = null,
        val revoked: Boolean = false,
        val refreshMutex: Mutex = Mutex()
    )

    val generation: Long get() = synchronized(stateLock) { state.generation }

    // A fresh State gets a new generation and mutex, so refreshes still in flight for the old
    // session discard their outcome; a null access leaves freshUntil at 0, so nothing is served
    // from cache.
    fun onAuthenticated(access: String?, refresh: String?) {
        synchronized(stateLock) {
            commitLocked(
                State(
                    generation = state.generation + 1,
                    access = access,
                    freshUntil = access?.let { now() + ACCESS_SOFT_TTL_MS } ?: 0,
                    refresh = refresh,
                    refreshLoaded = true
                )
            )
        }
    }

    val lastKnownUser: JwtUser? get() = synchronized(stateLock) { state.user }

    val revoked: Boolean get() = synchronized(stateLock) { state.revoked }

    // Before the token is loaded, only existence is asked of the store, and a store error counts
    // as no session.
    fun hasPersistedSession(): Boolean = synchronized(stateLock) {
        if (state.refreshLoaded) state.refresh != null
        else try {
            store.exists()
        } catch (e: Exception) {
            false
        }
    }

    // Returns the refresh token current before clearing, reading it from the store first if it was
    // not yet loaded.
    fun clear(): String? = synchronized(stateLock) {
        val current = refreshLocked()
        commitLocked(State(generation = state.generation + 1, refreshLoaded = true))
        current
    }

    suspend fun ensureAccessToken(force: Boolean = false, expectedGeneration: Long? = null): String? {
        // Returns early on a generation mismatch, a fresh cached token, or a refresh token known
        // to be absent; the mutex captured here belongs to this generation's state.
        val (generation, mutex) = synchronized(stateLock) {
            if (expectedGeneration != null && state.generation != expectedGeneration) return null
            if (!force) cachedLocked()?.let { return it }
            if (state.refreshLoaded && state.refresh == null) return null
            state.generation to state.refreshMutex
        }
        return mutex.withLock {
            val token = synchronized(stateLock) {
                // Another caller may have refreshed while this one waited for the mutex, so the
                // cache is checked again before sending a second request.
                if (state.generation != generation) return null
                if (!force) cachedLocked()?.let { return it }
                // With a failure at 100000 ms, a call at 120000 gets null (20000 < 30000), and one
                // at 131000 proceeds.
                state.lastFailAt?.let { if (now() - it < FAIL_COOLDOWN_MS) return null }
                refreshLocked() ?: return null
            }
            val outcome = try {
                // A timeout yields null and so becomes Failed; cancellation is rethrown so that it
                // is not recorded as a failure.
                withTimeoutOrNull(REFRESH_TIMEOUT_MS) { refresh(token) } ?: RefreshOutcome.Failed(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RefreshOutcome.Failed(null)
            }
            // Cancellation during the request is checked again inside the lock, so a cancelled
            // caller commits no failure or rejection. A success is committed even so, as the server
            // has already spent the old refresh token; the caller then gets the cancellation.
            val requestContext = currentCoroutineContext()
            val succeeded = outcome is RefreshOutcome.Success
            if (!succeeded) requestContext.ensureActive()
            var nextEvent: String? = null
            val result = synchronized(stateLock) {
                if (!succeeded) requestContext.ensureActive()
                // The session changed during the request, so nothing is committed.
                if (state.generation != generation) return@synchronized null
                when (outcome) {
                    is RefreshOutcome.Success -> {
                        // Keeps the previous user when the server returns none.
                        val user = outcome.user ?: state.user
                        // The copy keeps generation and mutex; if storage fails, commitLocked
                        // drops the session and the caller gets null.
                        if (
                            commitLocked(
                                state.copy(
                                    access = outcome.accessToken,
                                    freshUntil = now() + ACCESS_SOFT_TTL_MS,
                                    refresh = outcome.refreshToken,
                                    refreshLoaded = true,
                                    lastFailAt = null,
                                    user = user,
                                    revoked = false
                                )
                            )
                        ) {
                            nextEvent = "refresh_ok"
                            outcome.accessToken
                        } else null
                    }
                    is RefreshOutcome.Rejected -> {
                        // Starts a new generation without tokens and with revoked set; a later
                        // successful refresh sets revoked back to false.
                        commitLocked(
                            State(
                                generation = state.generation + 1,
                                refreshLoaded = true,
                                revoked = true
                            )
                        )
                        nextEvent = "refresh_rejected"
                        null
                    }
                    is RefreshOutcome.Failed -> {
                        // Only the timestamp changes, so no store write is needed.
                        state = state.copy(lastFailAt = now())
                        nextEvent = "refresh_fail"
                        null
                    }
                }
            }
            // Reported outside stateLock, so the callback never runs while holding it.
            nextEvent?.let(reportEvent)
            requestContext.ensureActive()
            result
        }
    }

    // A null from block is taken as a sign that the token was refused, triggering one forced
    // refresh and a retry; any generation change returns null even when block produced a result.
    suspend fun <T> withAccessToken(block: suspend (String) -> T?): T? {
        val generation = generation
        val first = ensureAccessToken(expectedGeneration = generation) ?: return null
        if (this.generation != generation) return null
        val firstResult = block(first)
        currentCoroutineContext().ensureActive()
        if (this.generation != generation) return null
        if (firstResult != null) return firstResult
        val second = ensureAccessToken(force = true, expectedGeneration = generation) ?: return null
        if (this.generation != generation) return null
        val result = block(second)
        currentCoroutineContext().ensureActive()
        return result.takeIf { this.generation == generation }
    }

    // A token stored at time t is served until t + 720000 ms.
    private fun cachedLocked(): String? =
        state.access?.takeIf { now() < state.freshUntil }

    // Loads at most once; a read error is treated as no token and is still marked loaded, so it is
    // not retried.
    private fun refreshLocked(): String? {
        if (!state.refreshLoaded) {
            val persisted = try {
                store.read()
            } catch (e: Exception) {
                null
            }
            state = state.copy(
                refresh = persisted,
                refreshLoaded = true
            )
        }
        return state.refresh
    }

    // On a storage error the session is dropped and the persisted token wiped as far as possible.
    private fun commitLocked(next: State): Boolean {
        // On failure the generation becomes the larger of current + 1 and next's, so both a copy
        // (current 4, next 4) and a new state (current 4, next 5) end at 5.
        try {
            store.replace(next.refresh)
        } catch (e: Exception) {
            state = State(
                generation = maxOf(state.generation + 1, next.generation),
                refreshLoaded = true,
                revoked = next.revoked
            )
            runCatching { store.replace(null) }
            storageFailure()
            return false
        }
        state = next
        return true
    }

    private companion object {
        /**
         * Soft lifetime is 12 minutes, a timed-out refresh gives up after 12 s, and failures pause
         * refreshing for 30 s.
         */
        const val ACCESS_SOFT_TTL_MS = 12 * 60_000L
        const val FAIL_COOLDOWN_MS = 30_000L
        const val REFRESH_TIMEOUT_MS = 12_000L
    }
}
