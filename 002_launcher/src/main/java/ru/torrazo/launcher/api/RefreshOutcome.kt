package ru.torrazo.launcher.api

import ru.torrazo.launcher.model.JwtUser

// ── Refresh ──────────────────────────────────────────────────────────────────

/**
 * Result of a token refresh: new tokens on [Success], a rejected refresh
 * token on [Rejected], or any other failure on [Failed].
 */
sealed class RefreshOutcome {
    /**
     * Returned when the refresh succeeds; user is nullable, so a successful refresh may carry no
     * decoded user and callers must handle that case.
     */
    data class Success(
        val accessToken: String,
        val refreshToken: String,
        val user: JwtUser?,
    ) : RefreshOutcome()
    /** The refresh token was rejected. */
    data object Rejected : RefreshOutcome()
    /** The refresh could not be completed; carries an optional error message. */
    data class Failed(val message: String?) : RefreshOutcome()
}
