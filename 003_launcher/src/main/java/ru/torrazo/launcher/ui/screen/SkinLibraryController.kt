package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torrazo.launcher.api.LibrarySkin
import ru.torrazo.launcher.api.SkinApiResult
import ru.torrazo.launcher.api.SkinLibrary
import ru.torrazo.launcher.api.SkinLibraryBackend
import ru.torrazo.launcher.api.SkinVariant

/**
 * UI-служба библиотеки скинов (state + действия).
 *
 * Хранит state (библиотека, PNG-кэш, применение, выбор) и действия над
 * библиотекой. Все загрузки идут в переданном `scope`.
 *
 * @param backend смена скинов через бэкенд лаунчера
 */
class SkinLibraryController(
    internal val backend: SkinLibraryBackend,
    private val scope: CoroutineScope,
) {
    /** последнее успешно загруженное состояние библиотеки; null до первой загрузки */
    var library by mutableStateOf<SkinLibrary?>(null)
        internal set

    /** идёт загрузка списка */
    var loading by mutableStateOf(false)
        private set

    /** текст последней ошибки загрузки списка (null — всё в порядке) */
    var loadError by mutableStateOf<String?>(null)
        private set

    /** скин, выбранный в гриде; null — ничего не выбрано */
    var selectedId by mutableStateOf<Long?>(null)

    /** Состояние применения/сброса. */
    internal var applyState by mutableStateOf<SkinApplyState?>(null)
        internal set

    /** краткое сообщение об итоге последнего действия */
    var notice by mutableStateOf<String?>(null)

    /** PNG-байты по id скина */
    val pngs = mutableStateMapOf<Long, ByteArray>()

    /** id с уже запущенной загрузкой PNG — без дублей при перерисовке */
    private val pngRequested = mutableSetOf<Long>()

    /** идёт применение/сброс скина (pending) */
    val applying: Boolean
        get() {
            val phase = applyState?.phase
            return phase == SkinApplyState.Phase.PENDING
        }

    /** активный на сервере скин по `activeId` */
    val activeSkin: LibrarySkin?
        get() {
            if (library == null) return null
            return library!!.skins.firstOrNull { it.id == library!!.activeId }
        }

    /** осмысленный скин для превью: выбранный → активный → первый */
    val selected: LibrarySkin?
        get() {
            // With no library both fallbacks are null as well, so this branch always yields null.
            if (library == null) return activeSkin ?: library?.skins?.firstOrNull()
            return library!!.skins.firstOrNull { it.id == selectedId } ?: activeSkin ?: library!!.skins.firstOrNull()
        }

    /** загрузить/обновить список скинов и поднять PNG для инвентаря */
    fun refresh() {
        scope.launch {
            loading = true
            when (val result = backend.list()) {
                is SkinApiResult.Ok -> {
                    val loaded = result.value
                    library = loaded
                    loadError = null
                    // A selection that vanished from the new list is cleared, so selected falls
                    // back to the active skin and then the first.
                    if (selectedId != null && loaded.skins.none { it.id == selectedId }) {
                        selectedId = null
                    }
                    for (s in loaded.skins) {
                        loadPng(s.id)
                    }
                }
                is SkinApiResult.Failure -> loadError = result.error.message
            }
            // Reset on both Ok and Failure, so a failed load does not leave the spinner on.
            loading = false
        }
    }

    /**
     * Догрузить PNG одного скина (одноразово на id); при ошибке id
     * снова можно запросить.
     */
    private fun loadPng(id: Long) {
        // pngRequested.add returns false for an id already in flight, so recompositions and
        // repeated refresh calls start at most one download per id.
        if (id !in pngs && pngRequested.add(id)) {
            scope.launch {
                val r = backend.png(id)

                if (r is SkinApiResult.Ok) {
                    pngs[id] = r.value
                } else {
                    // Forgetting the id on failure lets a later refresh retry it; a successful id
                    // stays marked and is never fetched again.
                    pngRequested.remove(id)
                }
            }
        }
    }

    /**
     * Загрузить PNG в библиотеку: успех — скин встаёт в грид и выделяется,
     * дубль — выделяется существующий.
     *
     * @return null при успехе, иначе краткое сообщение ошибки
     */
    suspend fun upload(
        png: ByteArray,
        name: String,
        variant: SkinVariant,
    ): String? {
        var errorMessage: String? = null
        when (val r = backend.upload(png, name, variant)) {
            is SkinApiResult.Ok -> {
                // The uploaded bytes are cached directly and the id is marked as requested, so
                // refresh does not download the same PNG again.
                pngs[r.value.id] = png

                pngRequested.add(r.value.id)
                // With no library loaded yet, an empty SkinLibrary is created so the new skin
                // still shows in the grid.
                library = (library ?: SkinLibrary()).let { it.copy(skins = it.skins + r.value) }
                selectedId = r.value.id
                notice =
                    "«" + r.value.name + "» в базе — нажмите «Применить», чтобы надеть"
            }
            is SkinApiResult.Failure -> {
                val err = r.error
                val existingId = err.existingId

                // On a duplicate the existing skin is selected, but the error message is still
                // returned to the caller.
                if (existingId != null) selectedId = existingId
                errorMessage = err.message
            }
        }

        return errorMessage
    }

    /** активировать скин на сервере */
    fun apply(skin: LibrarySkin) {
        runRequest(skin.id) { backend.apply(skin.id) }
    }

    /** сброс активного скина на скин по нику */
    fun resetToNick() {
        runRequest(null) { backend.reset() }
    }

    /** удалить скин из базы */
    fun delete(skin: LibrarySkin) {
        scope.launch {
            when (val r = backend.delete(skin.id)) {
                is SkinApiResult.Ok -> {
                    // If library is null, it stays null; the PNG and selection entries are cleared
                    // regardless.
                    library = library?.let { lib -> lib.copy(skins = lib.skins.filterNot { it.id == skin.id }) }
                    pngs.remove(skin.id)
                    pngRequested.remove(skin.id)
                    if (selectedId == skin.id) selectedId = null
                    notice = "«" + skin.name + "» удалён из базы"
                }
                is SkinApiResult.Failure -> notice = r.error.message
            }
        }
    }

    /**
     * Общий цикл активации/сброса: фиксирует pending (с ожидаемым id —
     * `null` для сброса), дёргает [start], затем опрашивает статус запроса
     * до его финала (или исчерпания попыток).
     */
    private fun runRequest(
        targetId: Long?,
        start: suspend () -> SkinApiResult<Long>,
    ) {
        // Only one apply/reset runs at a time; a second call while PENDING is ignored rather than
        // queued.
        if (applying) return
        notice = null
        applyState = SkinApplyState(targetId, SkinApplyState.Phase.PENDING, "Меняем скин…")
        scope.launch { runRequest(start, targetId) }
    }

    public companion object {
        internal const val POLL_INTERVAL_MS: Long = 1_000L
        internal const val POLL_ATTEMPTS: Int = 15
    }
}
