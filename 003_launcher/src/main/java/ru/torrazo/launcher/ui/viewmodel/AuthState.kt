/*
 * Sealed set of login-screen states published by AuthViewModel; only LoggedIn, TwoFactor, Error
 * and RateLimited carry data.
 */
package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.auth.AuthSession

sealed class AuthState {
    data object Loading : AuthState()
    data object LoggedOut : AuthState()
    data object Authenticating : AuthState()
    data class LoggedIn(val session: AuthSession) : AuthState()
    data class TwoFactor(val maskedEmail: String?, val error: String? = null) : AuthState()
    data class Error(val message: String) : AuthState()
    data class RateLimited(val remainingMs: Long) : AuthState() {
        /**
         * Truncates then adds one, so 90_000 ms shows 2 and an exact 120_000 ms shows 3.
         */
        val remainingMinutes: Int get() = (remainingMs / 60_000).toInt() + 1
    }
}
