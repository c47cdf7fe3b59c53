/*
 * Drives the login flow and publishes it to the UI as a StateFlow of AuthState. tryAutoLogin shows
 * a cached session at once and checks its token in the background. login either finishes or moves
 * to TwoFactor, keeping the server's session token in pendingSessionToken for submitCode. The work
 * runs in an IO scope that dispose cancels.
 */
package ru.torrazo.launcher.ui.viewmodel

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.torrazo.launcher.auth.AuthManager
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.auth.LoginResult
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.system.MinecraftDetector

class AuthViewModel {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val authManager = AuthManager(MinecraftDetector.detect())

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Set only by a TwoFactorRequired result and cleared on success, cancel or dismiss; submitCode
     * does nothing while it is null.
     */
    private var pendingSessionToken: String? = null

    fun tryAutoLogin() {
        scope.launch {
            // Any throw while reading the saved session is handled the same as having no session.
            val session: AuthSession? = try {
                authManager.getSession()
            } catch (e: Throwable) {
                System.err.println("[Auth] Saved session unreadable, starting without account: ${e.message}")
                null
            }
            if (session == null) {
                _state.value = AuthState.LoggedOut
                return@launch
            }

            // Кэшированная сессия считается действительной сразу — не блокируем UI на сеть.
            _state.value = AuthState.LoggedIn(session)

            // Фоновая проверка токена со случайной задержкой. Если TokenSession
            // пометил сессию отозванной — тихо разлогиниваем.
            delay(Random.nextLong(0L, 8000L))
            // A null token leads to logout only when TokenSession.revoked is set; any other null
            // keeps the cached session.
            val fresh = TokenSession.ensureAccessToken()
            if (fresh != null) {
                // Without a known user profile, the cached session stays as it is.
                val user = TokenSession.lastKnownUser ?: return@launch
                val refreshed = try {
                    authManager.updateSessionFromProfile(user)
                } catch (e: Throwable) {
                    null
                }
                // The state check keeps a late refresh from overriding a logout or other change
                // made during the delay.
                if (refreshed != null && _state.value is AuthState.LoggedIn) {
                    _state.value = AuthState.LoggedIn(refreshed)
                }
            } else if (TokenSession.revoked) {
                authManager.logout()
                _state.value = AuthState.LoggedOut
            }
            // Иначе остаёмся при кэшированной сессии.
        }
    }

    fun login(username: String, password: String) {
        // Защита от параллельных вызовов логина.
        if (_state.value is AuthState.Authenticating) return
        scope.launch {
            _state.value = AuthState.Authenticating
            when (val result = authManager.login(username, password)) {
                is LoginResult.Success -> {
                    pendingSessionToken = null
                    _state.value = AuthState.LoggedIn(result.session)
                }
                is LoginResult.Error -> _state.value = AuthState.Error(result.message)
                is LoginResult.RateLimited -> _state.value = AuthState.RateLimited(result.remainingMs)
                is LoginResult.TwoFactorRequired -> {
                    // The masked email is shown on the code screen; the token is what submitCode
                    // later sends along with the code.
                    pendingSessionToken = result.sessionToken
                    _state.value = AuthState.TwoFactor(result.maskedEmail)
                }
            }
        }
    }

    fun submitCode(code: String) {
        val token = pendingSessionToken ?: return
        if (_state.value is AuthState.Authenticating) return
        // Запоминаем маскированный email до переключения в Authenticating,
        // чтобы корректно восстановить TwoFactor при ошибке верификации.
        val maskedEmail = (_state.value as? AuthState.TwoFactor)?.maskedEmail
        scope.launch {
            _state.value = AuthState.Authenticating
            // On failure the user stays on the code screen: Error shows its own message and any
            // other result a generic one, and the pending token is kept for a retry.
            when (val result = authManager.verifyCode(token, code)) {
                is LoginResult.Success -> {
                    pendingSessionToken = null
                    _state.value = AuthState.LoggedIn(result.session)
                }
                is LoginResult.Error -> _state.value = AuthState.TwoFactor(maskedEmail, result.message)
                else -> _state.value = AuthState.TwoFactor(maskedEmail, "Не удалось подтвердить код")
            }
        }
    }

    /**
     * Unlike dismissLogin, this resets to LoggedOut from any state.
     */
    fun cancelTwoFactor() {
        pendingSessionToken = null
        _state.value = AuthState.LoggedOut
    }

    fun dismissLogin() {
        // Only Error, RateLimited and TwoFactor are dismissed; any other state is left as it is.
        when (_state.value) {
            is AuthState.Error, is AuthState.RateLimited, is AuthState.TwoFactor -> {
                pendingSessionToken = null
                _state.value = AuthState.LoggedOut
            }
            else -> {}
        }
    }

    fun logout() {
        authManager.logout()
        _state.value = AuthState.LoggedOut
    }

    fun clearError() {
        // Unlike dismissLogin, this leaves TwoFactor and its pending token in place.
        if (_state.value is AuthState.Error || _state.value is AuthState.RateLimited)
            _state.value = AuthState.LoggedOut
    }

    /**
     * In-flight login, code checks and background token checks are cancelled along with the scope.
     */
    fun dispose() {
        scope.cancel()
    }
}
