package ru.torrazo.launcher.ui.screen

import kotlinx.coroutines.delay
import ru.torrazo.launcher.api.SkinApiResult

/**
 * Дожидается финала запроса постановки скина: статус опрашивается раз в секунду, не больше 15 раз.
 * Дождались — финал (надет / сохранён офлайн / не получилось). Не дождались — состояние LATE.
 */
internal suspend fun SkinLibraryController.runRequest(
    start: suspend () -> SkinApiResult<Long>,
    targetId: Long?,
) {
    // A failed start ends with FAILED right away and no polling happens, so there is no request id
    // to ask about.
    val requestId = when (val r = start()) {
        is SkinApiResult.Ok -> r.value
        is SkinApiResult.Failure -> {
            applyState = SkinApplyState(targetId, SkinApplyState.Phase.FAILED, r.error.message)
            return
        }
    }
    // At most 15 polls one second apart. The first poll waits a second, so giving up takes about
    // 15 seconds.
    repeat(SkinLibraryController.POLL_ATTEMPTS) {
        delay(SkinLibraryController.POLL_INTERVAL_MS)
        // A failed status call counts as not finished yet and uses up one of the 15 tries.
        val st = backend.requestStatus(requestId).valueOrNull()
        if (st != null && st.finished) {
            val next = when (st.status) {
                // Надет: запоминаем надетый id в библиотеке; для скина по нику он null.
                "DONE" -> {
                    // The library records the worn id only on DONE or SAVED_OFFLINE. With a null
                    // library it stays null.
                    library = library?.copy(activeId = targetId)
                    SkinApplyState(targetId, SkinApplyState.Phase.DONE,
                        if (targetId == null) "Скин по нику надет" else "Надет")
                }
                "SAVED_OFFLINE" -> {
                    library = library?.copy(activeId = targetId)
                    SkinApplyState(targetId, SkinApplyState.Phase.SAVED,
                        "Сохранён — наденется при входе")
                }
                else -> SkinApplyState(targetId, SkinApplyState.Phase.FAILED,
                    "Не получилось" + (st.note?.let { if (it.isNotBlank()) ": $it" else " — попробуйте ещё раз" }
                        ?: " — попробуйте ещё раз"))
            }
            // Any status other than DONE or SAVED_OFFLINE counts as failure. A blank note gets the
            // "try again" suffix.
            applyState = next
            return
        }
    }
    // Не дождались финала: запрос принят, библиотеку не трогаем.
    applyState = SkinApplyState(targetId, SkinApplyState.Phase.LATE,
        "Запрос принят — скин наденется в течение минуты")
}
