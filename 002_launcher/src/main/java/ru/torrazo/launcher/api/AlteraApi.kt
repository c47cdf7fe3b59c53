/*
 * Wraps the launcher's HTTP calls to the backend at baseUrl: password and two-step login, session
 * refresh and revoke, join tickets, content fetches, and fire-and-forget reports. The auth calls
 * add client and install headers through authClientHeaders and read access, refresh and device
 * tokens from Set-Cookie headers through cookieValue. The fetch methods catch Exception and return
 * null, an empty value or a failed result instead. Only the require checks on nickname and
 * password throw to the caller. Reports go out through two BoundedEventSender queues or a
 * GlobalScope launch, and violation delivery also needs TokenSession's generation to still match
 * the one captured when the report was submitted.
 */
package ru.torrazo.launcher.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.torrazo.launcher.anticheat.ViolationSignals
import ru.torrazo.launcher.anticheat.tokenNamesAccount
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.anticheat.violationSignals
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.model.AuthResult
import ru.torrazo.launcher.model.ClansData
import ru.torrazo.launcher.model.ClansResponse
import ru.torrazo.launcher.model.DashboardResponse
import ru.torrazo.launcher.model.JwtAuthResult
import ru.torrazo.launcher.model.KothPoint
import ru.torrazo.launcher.model.KothResponse
import ru.torrazo.launcher.model.LauncherErrorReport
import ru.torrazo.launcher.model.LauncherPing
import ru.torrazo.launcher.model.NewsItem
import ru.torrazo.launcher.model.NewsResponse
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.model.PlayerProfile
import ru.torrazo.launcher.model.PulseResponse
import ru.torrazo.launcher.model.SeasonInfo
import ru.torrazo.launcher.model.ServerModpack
import ru.torrazo.launcher.model.ServerStatus
import ru.torrazo.launcher.model.SkinInfo
import ru.torrazo.launcher.model.SsoEventReport
import ru.torrazo.launcher.model.TelemetryEvent
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.model.Verify2faRequest
import ru.torrazo.launcher.model.ViolationDto
import ru.torrazo.launcher.system.AppVersion
import ru.torrazo.launcher.system.InstallId
import ru.torrazo.launcher.update.UpdateSigning

object AlteraApi {

    /**
     * Shared by reportError, reportSso and reportTelemetry; the SupervisorJob keeps one failed
     * child from cancelling the scope for later sends.
     */
    private val telemetrySender = BoundedEventSender(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    /**
     * Read on every request, so assigning it redirects all later calls, including reports that are
     * already queued but not yet sent.
     */
    var baseUrl: String = "https://backend.example"

    /**
     * A getter, not a stored value, so each call uses whatever HttpEngine.client returns at that
     * moment.
     */
    private val client get() = HttpEngine.client

    /**
     * Авторизация по нику и паролю (`POST /api/login`).
     */
    suspend fun login(username: String, password: String): AuthResult {
        // Both require checks run outside the try, so bad input throws IllegalArgumentException
        // rather than becoming a failed AuthResult; "ab" (two characters) or an empty password
        // throws.
        require(NICK_REGEX.matches(username)) { "Invalid nickname format" }
        require(password.length in 1..128) { "Password too long" }
        return try {
            val resp = client.post("$baseUrl/api/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(username, password))
            }
            resp.body()
        } catch (e: Exception) {
            // Connection errors and bodies that do not deserialize into AuthResult both end up
            // here, with the exception message shown to the user.
            AuthResult(false, error = "Ошибка подключения: ${e.message}")
        }
    }

    /**
     * JWT-авторизация через `POST /api/auth/login-v2`. Access- и refresh-токены
     * берутся из Set-Cookie ответа.
     */
    suspend fun loginJwt(username: String, password: String, deviceCookie: String? = null): LoginJwtResult {
        require(NICK_REGEX.matches(username)) { "Invalid nickname format" }
        require(password.length in 1..128) { "Password too long" }
        return try {
            val resp = client.post("$baseUrl/api/auth/login-v2") {
                contentType(ContentType.Application.Json)
                authClientHeaders()
                // Прокидываем существующую device-cookie, если она есть.
                if (!deviceCookie.isNullOrBlank()) {
                    header(HttpHeaders.Cookie, "altera_device=$deviceCookie")
                }
                setBody(LoginRequest(username, password))
            }
            val parsed: JwtAuthResult = resp.body()
            // Tokens come only from cookies and are returned even when parsed.success is false;
            // either one is null if its cookie is missing or empty.
            val access = cookieValue(resp, "altera_access")
            val refresh = cookieValue(resp, "altera_refresh")
            LoginJwtResult(parsed, access, refresh)
        } catch (e: Exception) {
            // On failure the access token is null and no refresh argument is passed.
            LoginJwtResult(JwtAuthResult(false, error = "Ошибка подключения: ${e.message}"), null)
        }
    }

    /** Результат verify-login-code: ответ авторизации и cookies (device, access, refresh). */
    data class Verify2faResult(
        val auth: JwtAuthResult,
        val deviceCookie: String?,
        /** Access-токен из Set-Cookie ответа. */
        val accessToken: String? = null,
        /** Refresh-токен из Set-Cookie ответа; null, если бэк его не прислал. */
        val refreshToken: String? = null,
    )

    /**
     * Completes a login that needs a code: sends the session token from the earlier step together
     * with the code. The returned device cookie has the same name that loginJwt sends back through
     * its deviceCookie parameter.
     */
    suspend fun verifyLoginCode(sessionToken: String, code: String): Verify2faResult = try {
        val resp = client.post("$baseUrl/api/auth/verify-login-code") {
            contentType(ContentType.Application.Json)
            authClientHeaders()
            setBody(Verify2faRequest(sessionToken = sessionToken, code = code))
        }
        val parsed: JwtAuthResult = resp.body()
        Verify2faResult(
            auth = parsed,
            deviceCookie = cookieValue(resp, "altera_device"),
            accessToken = cookieValue(resp, "altera_access"),
            refreshToken = cookieValue(resp, "altera_refresh"),
        )
    } catch (e: Exception) {
        // On failure every cookie is null; refreshToken takes its default.
        Verify2faResult(auth = JwtAuthResult(false, error = "Ошибка подключения: ${e.message}"), deviceCookie = null, accessToken = null)
    }

    /**
     * Бесшумно возобновляет сессию по refresh-токену (`POST /api/auth/refresh`)
     * через клиент без повторов. 401 → [RefreshOutcome.Rejected]; иной не-2xx ответ
     * или ответ без новых cookies → [RefreshOutcome.Failed].
     */
    suspend fun refreshSession(refreshToken: String): RefreshOutcome = try {
        // Goes through noRetryClient, so one failed attempt yields Failed with no second try.
        val resp = HttpEngine.noRetryClient.post("$baseUrl/api/auth/refresh") {
            // Refresh-токен передаётся cookie.
            header(HttpHeaders.Cookie, "altera_refresh=$refreshToken")
            authClientHeaders()
        }
        when {
            // The 401 check comes before the range check: 401 gives Rejected, 500 gives
            // Failed("HTTP 500"), and a 200 that lacks a refresh cookie gives Failed("malformed
            // refresh response").
            resp.status.value == 401 -> RefreshOutcome.Rejected
            resp.status.value !in 200..299 -> RefreshOutcome.Failed("HTTP ${resp.status.value}")
            else -> {
                val parsed: JwtAuthResult = resp.body()
                val newAccess = cookieValue(resp, "altera_access")
                val newRefresh = cookieValue(resp, "altera_refresh")
                // Success needs both a new access cookie and a new refresh cookie, so the caller
                // always gets a complete pair to store.
                if (parsed.success && newAccess != null && newRefresh != null)
                    RefreshOutcome.Success(newAccess, newRefresh, parsed.user)
                else RefreshOutcome.Failed("malformed refresh response")
            }
        }
    } catch (e: Exception) {
        // Network errors and parse errors both give Failed; the message may be null.
        RefreshOutcome.Failed(e.message)
    }

    /**
     * Best-effort серверный revoke refresh-токена (`POST /api/auth/logout`).
     * Ошибки проглатываем; запрос идёт без повторов.
     */
    suspend fun revokeRefreshToken(refreshToken: String) {
        // The response is never inspected, and any exception is swallowed, so the caller cannot
        // tell whether the server revoked the token.
        runCatching {
            HttpEngine.noRetryClient.post("$baseUrl/api/auth/logout") {
                header(HttpHeaders.Cookie, "altera_refresh=$refreshToken")
                authClientHeaders()
            }
        }
    }

    /** Заголовки ко всем auth-вызовам: версия билда и анонимный install-id. */
    private fun HttpRequestBuilder.authClientHeaders() {
        header("X-Altera-Client", "launcher/${AppVersion.current}")
        header("X-Altera-Install", InstallId.value)
    }

    /**
     * Обменивает access-токен на joinTicket для запуска клиента.
     * null — тикета нет (ошибка запроса или пустой ответ).
     */
    suspend fun fetchJoinTicket(accessToken: String): String? = try {
        val resp: JoinTicketResult = client.post("$baseUrl/api/launcher/join-ticket") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            authClientHeaders()
        }.body()
        // The body is parsed whatever the status; a missing, empty or whitespace-only ticket
        // becomes null.
        resp.ticket?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /** Достаёт значение cookie `name` из заголовков `Set-Cookie` ответа; пустое → null. */
    private fun cookieValue(resp: HttpResponse, name: String): String? {
        val all = resp.headers.getAll(HttpHeaders.SetCookie) ?: return null
        // Matching on the name plus "=" keeps "altera_access" from matching a cookie such as
        // "altera_access_x". If there are duplicate headers, the first one wins.
        val tok = all.firstOrNull { it.startsWith("$name=") } ?: return null
        // "altera_access=abc; Path=/; HttpOnly" gives "abc", while "altera_access=; Max-Age=0"
        // gives an empty string and so null. A cookie-clearing header therefore reads as absent.
        return tok.substringAfter("$name=").substringBefore(';').takeIf { it.isNotBlank() }
    }

    suspend fun getProfile(nick: String): PlayerProfile {
        // Validation before the string template means only letters, digits and underscore ever
        // reach the URL path.
        require(NICK_REGEX.matches(nick)) { "Invalid nickname format" }
        return try {
            client.get("$baseUrl/api/launcher/profile/$nick").body()
        } catch (_: Exception) {
            // Any failure gives PlayerProfile(false).
            PlayerProfile(false)
        }
    }

    suspend fun checkUpdate(): UpdateInfo? =
        try {
            client.get("$baseUrl/api/launcher/version").body()
        } catch (_: Exception) {
            null
        }

    suspend fun fetchNews(): List<NewsItem> =
        try {
            // Only the news list is kept; a request or parse failure gives an empty list, the same
            // as no news.
            client.get("$baseUrl/api/launcher/news").body<NewsResponse>().news
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Модпак-спека с проверкой Ed25519-подписи ([SignedModpack]). Если публичный
     * ключ задан и подпись не сошлась — возвращаем null.
     */
    suspend fun fetchModpack(): ServerModpack? = try {
        // Подпись проверяется по исходным байтам поля `modpack`.
        val signed: SignedModpack =
            client.get("$baseUrl/api/launcher/modpack/signed").body()
        // Throwing here sends a blank spec to the catch below, so the result is null.
        if (signed.modpack.isBlank()) throw Exception("empty modpack field")
        // When publicKeyB64 returns null, the verify step is skipped and the spec is decoded
        // directly.
        val pub = UpdateSigning.publicKeyB64()
        if (pub != null) {
            // The signature covers the UTF-8 bytes of the same string that is decoded below, so
            // the verified text and the applied spec cannot differ.
            val ok = UpdateSigning.verify(
                signed.modpack.toByteArray(Charsets.UTF_8), signed.signature, pub
            )
            if (!ok) {
                System.err.println("[modpack] Ed25519 signature verification FAILED — refusing modpack")
                // Подменённую спеку не применяем.
                return null
            }
        }
        // The spec is a JSON string nested inside the signed envelope and needs this second
        // decode; malformed JSON ends up as null in the catch.
        HttpEngine.json.decodeFromString(ServerModpack.serializer(), signed.modpack)
    } catch (_: Exception) { null }

    suspend fun getSkin(username: String): SkinInfo =
        try {
            client.get("$baseUrl/api/skin/$username").body()
        } catch (_: Exception) {
            // Any failure gives a default SkinInfo.
            SkinInfo()
        }

    suspend fun getServerStatus(): ServerStatus? = try {
        // Статус сервера берётся из /api/pulse.
        val pulse: PulseResponse = client.get("$baseUrl/api/pulse").body()
        // Only the nested pulse object is returned, and only when success is true.
        if (pulse.success) pulse.pulse else null
    } catch (_: Exception) { null }

    suspend fun getClans(): ClansData? = try {
        val resp: ClansResponse = client.get("$baseUrl/api/clans").body()
        // A missing data object or a success that is not true gives null.
        if (resp.data?.success == true) resp.data else null
    } catch (_: Exception) { null }

    /** Дашборд игрока по access-токену; null при не-2xx или ответе без игрока. */
    suspend fun getDashboard(accessToken: String): DashboardResponse? = try {
        val resp = client.get("$baseUrl/api/dashboard") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // The status is checked before the body is read, so error responses are never parsed. A
        // 2xx response still needs success and a player to be returned.
        if (!resp.status.isSuccess()) null
        else resp.body<DashboardResponse>().takeIf { it.success && it.player != null }
    } catch (_: Exception) { null }

    /**
     * KOTH-точки; запрос без авторизации.
     */
    suspend fun getKoth(): List<KothPoint>? = try {
        val resp: KothResponse = client.get("$baseUrl/api/koth").body()
        // A false success gives null, which callers can tell apart from an empty list of points.
        if (resp.success) resp.points else null
    } catch (_: Exception) { null }

    /**
     * Активный сезон. null — сезона нет или запрос не удался.
     */
    suspend fun getSeasonInfo(): SeasonInfo? = try {
        // Parsed as a nullable type.
        client.get("$baseUrl/api/launcher/season").body<SeasonInfo?>()
    } catch (_: Exception) { null }

    /**
     * Анонимный пинг лаунчера (installId, версия, ОС, архитектура).
     * Fire-and-forget на IO.
     */
    fun ping() {
        val os = PlatformInfo.detect().os
        // Exhaustive over OsType, as is osKey, so adding an OsType constant means updating both
        // mappings.
        val osKey = when (os) {
            OsType.WINDOWS -> "windows"
            OsType.MACOS -> "macos"
            OsType.LINUX -> "linux"
        }
        val archRaw = System.getProperty("os.arch", "").lowercase()
        // Common aliases collapse to one key, such as "amd64" to "x64". Other values are cut to 8
        // characters ("loongarch64" becomes "loongarc"), and an empty property becomes "unknown".
        val arch = when (archRaw) {
            "amd64", "x86_64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            "x86", "i386", "i686" -> "x86"
            else -> archRaw.take(8).ifBlank { "unknown" }
        }
        val payload = LauncherPing(
            installId = InstallId.value,
            version = AppVersion.current,
            os = osKey,
            arch = arch,
        )
        // Runs in GlobalScope rather than telemetrySender, so pings are not queued with the other
        // reports.
        GlobalScope.launch(Dispatchers.IO) { runCatching { sendPing(payload) } }
    }

    /**
     * Fire-and-forget отчёт об ошибке лаунчера. [context] в отчёт не уходит:
     * на бэк — только installId, код ошибки, версия и ОС.
     */
    fun reportError(code: Int, context: String?) {
        // The last constructor argument is passed as a literal null, so context is never sent.
        val payload = LauncherErrorReport(
            installId = InstallId.value,
            code = code,
            version = AppVersion.current,
            os = osKey(),
            null,
        )
        telemetrySender.submit { sendErrorReport(payload) }
    }

    /**
     * SSO-событие (refresh/ticket). Уходит только при включённой телеметрии;
     * неизвестные события и ошибка чтения конфига — не шлём. Fire-and-forget.
     */
    fun reportSso(event: String) {
        // Unknown event names are dropped before the config is read.
        if (event !in setOf(
                "refresh_ok", "refresh_fail", "refresh_rejected", "ticket_ok", "ticket_none",
            )
        ) return
        // If the config fails to load, getOrElse returns from reportSso itself, so nothing is
        // sent.
        val enabled = runCatching { ConfigStore.load().sendTelemetry }.getOrElse { return }
        if (!enabled) return
        // All allowed events are under 32 characters, so take(32) leaves them unchanged.
        val payload = SsoEventReport(
            installId = InstallId.value,
            version = AppVersion.current,
            osKey(),
            event = event.take(32),
        )
        telemetrySender.submit { sendSsoEvent(payload) }
    }

    /** OS в ключ отчётов — тот же маппинг, что у [ping]. */
    private fun osKey(): String = when (PlatformInfo.detect().os) {
        OsType.WINDOWS -> "windows"
        OsType.MACOS -> "macos"
        OsType.LINUX -> "linux"
    }

    /**
     * Fire-and-forget отправка телеметрического события.
     */
    fun reportTelemetry(event: TelemetryEvent) {
        // The event is sent with its error field cleared.
        telemetrySender.submit { sendTelemetryEvent(event) }
    }

    /**
     * A separate queue, so violation reports do not share one with telemetry.
     */
    private val violationSender = BoundedEventSender(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    /**
     * Клиент для отчётов о нарушениях: без повторов и без следования редиректам.
     */
    private val violationClient: HttpClient by lazy {
        // Built lazily on first use from noRetryClient. Because redirects are not followed, a 3xx
        // status reaches sendViolations and is logged as not_accepted.
        HttpEngine.noRetryClient.config { followRedirects = false }
    }

    /**
     * Отправляет сигналы нарушений анти-чита. Пустой список или невалидный ник —
     * ничего не шлём.
     */
    fun reportViolations(nick: String, violations: List<ViolationDto>, generation: Long) {
        // Both an empty list and an invalid nick drop the report before any work is queued.
        if (violations.isEmpty() || !NICK_REGEX.matches(nick)) return
        // The payload is built now, but the access token is obtained only when the queued send
        // runs.
        val payload = violationSignals(AppVersion.current, violations)
        // generation is captured at submit time and checked again later in sendViolations.
        violationSender.submit { sendViolations(generation, nick, payload) }
    }

    /**
     * POST /api/launcher/ping
     * Exceptions глотаются.
     */
    private suspend fun sendPing(payload: LauncherPing) {
        runCatching {
            // Uses the shared client, while the other report senders use noRetryClient.
            client.post("$baseUrl/api/launcher/ping") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }
    }

    /**
     * POST /api/launcher/error
     * Exceptions глотаются.
     */
    private suspend fun sendErrorReport(payload: LauncherErrorReport) {
        runCatching {
            // Any failure, including an error status, is ignored.
            HttpEngine.noRetryClient.post("$baseUrl/api/launcher/error") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }
    }

    private suspend fun sendSsoEvent(payload: SsoEventReport) {
        // Failures are swallowed; the report is best-effort.
        runCatching {
            // Uses noRetryClient, so a failed send is not repeated.
            HttpEngine.noRetryClient.post("$baseUrl/api/launcher/sso") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }
    }

    private suspend fun sendTelemetryEvent(event: TelemetryEvent) {
        // Failures are swallowed; telemetry is best-effort.
        runCatching {
            // Telemetry goes to the installer stats endpoint and uses noRetryClient.
            HttpEngine.noRetryClient.post("$baseUrl/api/installer/stats") {
                contentType(ContentType.Application.Json)
                // The last field of the event is cleared before sending.
                setBody(event.copy(error = null))
            }
        }
    }

    /** POST сигналов с bearer-токеном. */
    private suspend fun sendViolations(generation: Long, nick: String, payload: ViolationSignals) {
        // expectedGeneration is passed through to ensureAccessToken; a null token drops the report
        // silently.
        val access = TokenSession.ensureAccessToken(expectedGeneration = generation)
            ?: return
        // Checked after the token wait. The report is dropped if TokenSession.generation no longer
        // equals the value captured in reportViolations, or if tokenNamesAccount rejects the token
        // for this nick.
        if (TokenSession.generation != generation || !tokenNamesAccount(access, nick)) return
        val status = try {
            // preparePost with execute reads only the status inside the block, so the response
            // body is never read.
            violationClient.preparePost("$baseUrl/api/launcher/violations") {
                header(HttpHeaders.Authorization, "Bearer $access")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.execute { it.status.value }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the send rather than being logged as
            // unavailable.
            throw e
        } catch (_: Exception) {
            System.err.println("[anticheat] signal_delivery=unavailable")
            return
        }
        // Only 202 counts as accepted; a 200 or a 3xx is still logged as not_accepted.
        if (status != 202) {
            System.err.println("[anticheat] signal_delivery=not_accepted")
        }
    }

    /** Оставляет в нике только латиницу, цифры и `_`, не длиннее 16 символов. */
    fun sanitizeNickname(raw: String): String {
        // "  Steve-Guy!  " becomes "SteveGuy". The result can still be shorter than 3 characters
        // ("a!" becomes "a") or empty, so isValidNickname may reject it.
        return raw.trim().replace(Regex("[^a-zA-Z0-9_]"), "").take(16)
    }

    /** Проверка ника по правилам ванильного Minecraft. */
    fun isValidNickname(nick: String): Boolean = NICK_REGEX.matches(nick)

    // Vanilla nickname allows exactly: a-z, A-Z, 0-9, _. Length 3..16.
    private val NICK_REGEX = Regex("^[a-zA-Z0-9_]{3,16}$")
}
