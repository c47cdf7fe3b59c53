package ru.torrazo.launcher.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Разбор ответов API библиотеки скинов.
 *
 * Инвариант: [error] НИКОГДА не выбрасывает — любой кривой JSON/HTML даёт
 * валидную [SkinApiError].
 */
internal object SkinLibraryParsing {

    internal val json: Json = HttpEngine.json

    /** Код берётся из тела ответа (`error`, затем `code`), только если он вида SNAKE_UPPER;
     *  иначе выводится из HTTP-статуса. Тело, не являющееся JSON-объектом, игнорируется. */
    fun error(
        status: Int,
        body: String,
        retryAfter: String?,
        listCall: Boolean = false,
    ): SkinApiError {
        // Any parse failure or a non-object body (array, HTML, empty string) leaves obj null, so
        // every body-derived field below falls back to null and only the status decides the code.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val bodyCode: String? = obj?.str("error")?.takeIf { it.isCodeLike() }
            ?: obj?.str("code")?.takeIf { it.isCodeLike() }
        // The Retry-After header wins over the body's retryAfter; a non-numeric header value (such
        // as an HTTP date) is ignored and the body value is tried instead.
        val retry: Int? = retryAfter?.trim()?.toIntOrNull()
            ?: obj?.num("retryAfter")?.toInt()
        // A code-like body code always overrides the status mapping, so a 404 carrying "DUPLICATE"
        // is reported as DUPLICATE.
        val code = bodyCode ?: when (status) {
            401 -> UNAUTHORIZED
            413 -> TOO_LARGE
            429 -> RATE_LIMITED
            // Для запроса списка 404/501/503 означают, что смена скинов ещё не готова.
            404, 501 -> if (listCall) NOT_READY else NOT_FOUND
            // Outside a list call a 503 becomes "HTTP_503", which message() treats as a 5xx and
            // answers with the generic server phrase.
            503 -> if (listCall) NOT_READY else "HTTP_503"
            else -> "HTTP_$status"
        }
        val limit: Int? = obj?.num("limit")?.toInt()
        // message сервера — только если непустой и КОРОТКИЙ (≤200 символов), иначе
        // HTML-страница/тело шлюза утонут в тосте.
        val serverText = obj?.str("message")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
        val text = message(code, status, retry, limit, serverText)
        // Accepts either "id" or "skinId"; num() also reads numbers sent as strings, e.g. "42"
        // gives 42.
        val id = obj?.num("id") ?: obj?.num("skinId")
        return SkinApiError(code, status, text, retry, id)
    }

    /** Ответ сервера, который не удалось разобрать. */
    fun malformed(status: Int): SkinApiError = SkinApiError(
        code = "MALFORMED",
        httpStatus = status,
        message = "Сервер ответил непонятно — попробуйте позже",
    )

    /** Человеческая фраза для кода ошибки и HTTP-статуса. */
    fun message(
        code: String,
        status: Int,
        retryAfterSec: Int? = null,
        limit: Int? = null,
        serverText: String? = null,
    ): String {
        // Branch order matters: specific codes come before the status fallbacks, so a 404 whose
        // code is "REMOVED" still shows the removal phrase.
        return when {
            code == "NOT_PNG" -> "Это не PNG или файл повреждён. Нужен файл скина .png"
            code == "BAD_DIMENSIONS" -> "Скин должен быть 64×64 или 64×32 пикселя"
            code == "EMPTY_SKIN" -> "Скин полностью прозрачный"
            code == "BAD_REQUEST" -> "Сервер не принял запрос — обновите лаунчер"
            code == TOO_LARGE || status == 413 -> "Файл больше 32 КБ — это не похоже на скин"
            code == "DUPLICATE" -> "Этот скин уже есть в вашей базе"
            code == "LIBRARY_FULL" -> "В базе уже ${limit ?: SkinLibraryApi.DEFAULT_LIMIT} скинов — удалите ненужный"
            code == "UPLOAD_BANNED" -> "Загрузка скинов для вас временно закрыта"
            code == "BLOCKED" -> "Этот скин запрещён модерацией"
            code == "MINESKIN_BUSY" -> "Сервис подписи скинов занят — попробуйте через минуту"
            code == "MINESKIN_UNAVAILABLE" ->
                "Загрузка новых скинов временно недоступна — переключать загруженные можно"
            // Must stay after the two exact MINESKIN_ codes, or they would get this generic
            // phrase.
            code.startsWith("MINESKIN_") ->
                "Сервис подписи скинов не ответил — попробуйте позже"
            code == SkinLibraryParsing.NOT_READY -> "Смена скинов скоро заработает"
            code == "REMOVED" -> "Этот скин удалён модерацией"
            code == "ACTIVE" -> "Сначала наденьте другой: этот скин надет или как раз надевается"
            code == "RATE_LIMITED" || status == 429 -> {
                // A zero or negative wait is dropped and the phrase without a time is used.
                val wait = retryAfterSec?.takeIf { it > 0 }?.let(::formatWait)
                if (wait != null) "Слишком часто — подождите $wait" else "Слишком часто — подождите немного"
            }
            code == "UNAUTHORIZED" || status == 401 -> "Войдите в аккаунт заново"
            code == "NOT_FOUND" || status == 404 -> "Скин не найден — обновите список"
            // Отсутствие сети — своей фразой, а не как ошибка сервера.
            code == NETWORK -> "Нет связи с сервером — проверьте интернет"
            // Прочие не-5xx ошибки: фраза сервера, если она есть.
            code != "SERVER_ERROR" && status < 500 -> serverText
                ?: "Не получилось (код $status)"
            else -> "Сервер скинов не ответил — попробуйте позже"
        }
    }

    /**
     * Minutes and hours round up, e.g. 61 s gives "2 мин" and 3601 s gives "2 ч".
     */
    private fun formatWait(sec: Int): String = when {
        sec < 60 -> "$sec с"
        sec < 3600 -> "${(sec + 59) / 60} мин"
        else -> "${(sec + 3599) / 3600} ч"
    }

    /** machine-код вида SNAKE_UPPER — не человеческая фраза (те с пробелами/скобками). */
    private fun String.isCodeLike(): Boolean = matches(Regex("^[A-Z][A-Z0-9_]{1,40}$"))

    /**
     * A JSON null gives null through contentOrNull, and objects or arrays give null through the
     * failed cast.
     */
    private fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.num(name: String): Long? =
        (this[name] as? JsonPrimitive)?.let { it.longOrNull ?: it.intOrNull?.toLong() ?: it.contentOrNull?.toLongOrNull() }

    const val UNAUTHORIZED = "UNAUTHORIZED"
    const val NOT_FOUND = "NOT_FOUND"
    /** Смена скинов на сервере ещё не готова — НЕ то же, что «скин не найден». */
    const val NOT_READY = "SKINS_NOT_READY"
    const val RATE_LIMITED = "RATE_LIMITED"
    const val TOO_LARGE = "TOO_LARGE"
    const val MALFORMED = "MALFORMED"
    const val NETWORK = "NETWORK"
}
