/*
 * Sealed set of login outcomes: a session, a pending second factor, a rate-limit wait, or an
 * error.
 */
package ru.torrazo.launcher.auth

sealed class LoginResult {
    data class Success(val session: AuthSession) : LoginResult()
    data class TwoFactorRequired(val sessionToken: String, val maskedEmail: String?) : LoginResult()
    data class RateLimited(val remainingMs: Long) : LoginResult() {
        /**
         * Always adds one minute, so 90_000 ms gives 2 and 0 ms gives 1.
         */
        val remainingMinutes get() = (remainingMs / 60_000).toInt() + 1
    }
    data class Error(val message: String) : LoginResult()
}
