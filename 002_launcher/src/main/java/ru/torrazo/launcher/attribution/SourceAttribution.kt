package ru.torrazo.launcher.attribution

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.retry
import io.ktor.client.request.preparePost
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.util.AtomicIO

/**
 * Атрибуция источника установки: метка хранится локально в [stateFile] и превращается
 * в адрес `<метка>.alterarpg.ru` для кнопки «Играть» ([serverAddress]).
 *
 * Хранилище, часы, запрос метки и DNS-проба передаются параметрами [serverAddress],
 * так что логику можно прогнать без диска и сети.
 */
object SourceAttribution {

    /** Хранилище состояния атрибуции (рядом с остальными файлами лаунчера). */
    val stateFile: Path
        get() =
            Path.of(System.getProperty("user.home"), ".altera-launcher", "attribution.json")

    /** Зона адресов меток: `<метка>.alterarpg.ru`. */
    const val ZONE = "alterarpg.ru"

    /** Метка по умолчанию, если нет ни явной метки, ни фолбэка. */
    const val DEFAULT_LABEL = "launcher"

    /** Метка, адрес которой отдаётся без DNS-проверки; он же запасной адрес при любом сбое. */
    const val PLAY_LABEL = "play"

    /** Окно (48 ч), в течение которого лаунчер спрашивает метку; дальше - считаем молчание отказом. */
    const val ASK_WINDOW_MS: Long = 48L * 60 * 60 * 1000

    /** Таймаут на запрос метки (claim), дольше - как «молчание». */
    private const val CLAIM_TIMEOUT_MS = 4_000L

    /** Таймаут на DNS-пробу ([resolves]). */
    private const val DNS_TIMEOUT_MS = 2_000L

    /** Валидная метка = DNS-label (иначе не сработает A-запись). */
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?$")

    /**
     * Lowercase letters, digits and inner hyphens, 1 to 32 characters. For example, "a-b" passes,
     * while "-a", "A" and "a_b" fail.
     */
    fun isValidLabel(label: String?): Boolean = label != null && LABEL.matches(label)

    /** Имя хоста для метки. */
    fun hostFor(label: String): String = "$label.$ZONE"

    /**
     * Начальное состояние при первом запуске: существующий игрок сразу получает фолбэк
     * [DEFAULT_LABEL] и считается разрешённым, новый - ждёт ответа.
     */
    internal fun initial(now: Long, existingPlayer: Boolean): AttributionState =
        if (existingPlayer) AttributionState(firstSeenAt = now, fallback = DEFAULT_LABEL, resolved = true)
        else AttributionState(firstSeenAt = now)

    /** Спрашивать ли метку: пока состояние не разрешено и окно [ASK_WINDOW_MS] не истекло. */
    internal fun needsClaim(s: AttributionState, now: Long): Boolean =
        !s.resolved && now - s.firstSeenAt < ASK_WINDOW_MS

    /**
     * Применяет ответ на запрос метки. Неуспешный ответ - null; невалидные метка и фолбэк
     * отбрасываются, по ним не построить адрес.
     */
    internal fun applyClaim(s: AttributionState, claim: AttributionClaim): AttributionState? {
        // Returning null here, rather than a resolved copy, is what keeps the next launch asking.
        if (!claim.success) return null
        return s.copy(
            label = claim.label?.takeIf { isValidLabel(it) },
            fallback = claim.fallback?.takeIf { isValidLabel(it) },
            resolved = true,
        )
    }

    /** Итоговый канал для кнопки: явная принятая метка, иначе фолбэк, иначе фабричный канал. */
    internal fun chosenLabel(s: AttributionState): String =
        s.label?.takeIf { isValidLabel(it) }
            ?: s.fallback?.takeIf { isValidLabel(it) }
            ?: DEFAULT_LABEL

    /**
     * Итоговый адрес подключения для кнопки «Играть».
     *
     *  - метка `play` -> `play.alterarpg.ru`;
     *  - иначе `<метка>.alterarpg.ru`, если только он не пропал из DNS при живом `play.…` -
     *    тогда `play.…`;
     *  - любое исключение (кроме отмены) -> `play.…`, лаунчер не валим.
     *
     * - [existingPlayer]: нужен только для начального состояния ([initial]), когда файла ещё нет.
     * - [allowed]: разрешено ли спрашивать метку ([claim]).
     * - [file]/[now]/[claim]/[dnsAlive]: хранилище, часы, запрос и DNS-проба.
     *   [dnsAlive]: true = имя резолвится, false = нет, null = неизвестно (таймаут).
     */
    suspend fun serverAddress(
        existingPlayer: Boolean,
        allowed: Boolean,
        log: (String) -> Unit = {},
        file: Path = stateFile,
        now: Long = System.currentTimeMillis(),
        claim: suspend () -> AttributionClaim? = { fetchClaim() },
        dnsAlive: suspend (String) -> Boolean? = ::resolves,
    ): String {
        val play = hostFor(PLAY_LABEL)
        return try {
            // A missing or unreadable file yields a fresh state that is written at once. That
            // fixes firstSeenAt at the first launch, and the 48 h window counts from there.
            var s = read(file) ?: initial(now, existingPlayer).also { write(file, it) }
            // Метку спрашиваем только когда это разрешено и окно ещё открыто.
            if (!allowed || !needsClaim(s, now)) {
                // окно кончилось без ответа - больше не спрашиваем.
                if (!s.resolved && now - s.firstSeenAt >= ASK_WINDOW_MS) {
                    // Once the window expires the state is closed without a label. The button then
                    // uses the fallback if one was stored, otherwise the default label.
                    s = s.copy(resolved = true)
                    write(file, s)
                }
            } else {
                // A null claim and an unsuccessful claim both leave the state unchanged and
                // unsaved, so the next launch asks again while the window is open.
                val applied = claim()?.let { applyClaim(s, it) }
                if (applied != null) {
                    s = applied
                    write(file, s)
                    log("  Источник: ${s.label ?: "без метки"}")
                }
                // нет ответа - состояние не трогаем, спросим при следующем запуске.
            }
            val label = chosenLabel(s)
            // The play address is returned without any DNS probe, because it is also the fallback
            // for every other path.
            if (label == PLAY_LABEL) return play
            // адрес метки, если только его нет в DNS, а `play.…` резолвится.
            val host = hostFor(label)
            // Only a definite false for the label host counts as missing. A timeout (null) keeps
            // the label address. The play host is probed only after that, so a healthy label costs
            // a single probe of up to 2 s, and a missing one costs up to 4 s.
            if (dnsAlive(host) == false && dnsAlive(play) == true) {
                log("  ⚠ $host не найден в DNS — адрес $play")
                play
            } else host
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // любой сбой - запасной адрес. Лаунчер не валим никогда.
            play
        }
    }

    /** Запрос метки (`POST /api/launcher/attr/claim`, без повторов). null = молчание/не ответ (лаунчер не ломаем). */
    suspend fun fetchClaim(
        client: HttpClient = HttpEngine.client,
        baseUrl: String = AlteraApi.baseUrl,
    ): AttributionClaim? =
        withTimeoutOrNull(CLAIM_TIMEOUT_MS) {
            try {
                val resp = client.preparePost("$baseUrl/api/launcher/attr/claim") { retry { noRetry() } }.execute()
                if (resp.status.isSuccess()) resp.body() else null
            } catch (_: Exception) {
                null
            }
        }

    /** DNS-проба: true = имя резолвится, false = нет, null = таймаут. */
    private suspend fun resolves(host: String): Boolean? =
        withTimeoutOrNull(DNS_TIMEOUT_MS) {
            // getByName blocks the thread, so the lookup runs on the IO dispatcher in its own
            // scope; only the await is bound to the timeout.
            CoroutineScope(Dispatchers.IO).async {
                try {
                    InetAddress.getByName(host)
                    true
                } catch (_: UnknownHostException) {
                    // Only UnknownHostException means "does not resolve". Any other exception
                    // leaves this function, and serverAddress then falls back to the play address.
                    false
                }
            }.await()
        }

    private fun read(file: Path): AttributionState? =
        try {
            if (Files.exists(file)) {
                // A corrupt or undecodable file reads as null. It is then treated as a first
                // launch and overwritten with a new initial state.
                HttpEngine.json.decodeFromString(
                    AttributionState.serializer(),
                    Files.readString(file)
                )
            } else null
        } catch (_: Exception) {
            null
        }

    /**
     * If this write keeps failing, each launch rebuilds the initial state with a new now, so the
     * ask window starts over every time.
     */
    private fun write(file: Path, s: AttributionState) {
        // запись best-effort: ошибки игнорируются.
        runCatching {
            Files.createDirectories(file.parent)
            AtomicIO.writeStringAtomic(
                file, HttpEngine.json.encodeToString(
                    AttributionState.serializer(),
                    s
                )
            )
        }
    }
}
