package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.api.ModrinthCatalog
import ru.torrazo.launcher.api.ModrinthProject
import ru.torrazo.launcher.api.ResolvedDependency
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.model.ModVersion

/**
 * ViewModel для поиска и скачивания модов с Modrinth.
 * Управляет поиском, пагинацией, зависимостями и установкой модов.
 */
class ModsViewModel(
    /** Тип проекта для поиска. По умолчанию "mod". */
    internal val projectType: String = "mod",
) {
    /** Корутин-скоуп для сетевых запросов */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("ModsVM-$projectType"))

    /** Результаты поиска */
    private val _searchResults = MutableStateFlow<List<ModSearchResult>>(emptyList())
    val searchResults: StateFlow<List<ModSearchResult>> = _searchResults.asStateFlow()

    /** Текущий поисковый запрос */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** Флаг загрузки первой страницы */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Выбранный мод для просмотра деталей */
    internal val _selectedMod = MutableStateFlow<ModrinthProject?>(null)
    val selectedMod: StateFlow<ModrinthProject?> = _selectedMod.asStateFlow()

    // ---- Отслеживание скачиваний ----
    /** Прогресс скачивания для каждого мода по projectId */
    internal val _installProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val installProgress: StateFlow<Map<String, Float>> = _installProgress.asStateFlow()

    /** Ошибки установки по projectId */
    internal val _installErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val installErrors: StateFlow<Map<String, String>> = _installErrors.asStateFlow()

    /** Множество установленных projectId — для отображения статуса в списке */
    internal val _installedProjectIds = MutableStateFlow<Set<String>>(emptySet())
    val installedProjectIds: StateFlow<Set<String>> = _installedProjectIds.asStateFlow()

    // ---- Пагинация ----
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    /** Каталог недоступен (запрос первой страницы завершился ошибкой) */
    private val _catalogUnavailable = MutableStateFlow(false)
    val catalogUnavailable: StateFlow<Boolean> = _catalogUnavailable.asStateFlow()
    private var currentPage = 0
    private val pageSize = 20
    private var lastQuery = ""
    private var lastMcVersion: String? = null
    private var lastLoader: String? = null

    /** Текущая выполняемая задача поиска — отменяется при новом поиске */
    private var listJob: Job? = null

    /** Текущая задача подгрузки следующей страницы — отменяется при новом поиске */
    private var moreJob: Job? = null

    /** Информация об отложенных зависимостях */
    data class PendingDepsInfo(val deps: List<ResolvedDependency>, val modsDir: Path, val mcVersion: String, val loader: String?)

    /** Отложенные зависимости: projectId → PendingDepsInfo.
     *  Устанавливаются через acceptDeps или отклоняются через dismissDeps. */
    private val _pendingDeps = MutableStateFlow<Map<String, PendingDepsInfo>>(emptyMap())
    val pendingDeps: StateFlow<Map<String, PendingDepsInfo>> = _pendingDeps.asStateFlow()

    // Имена файлов в каталоге модов, заполняются при scanInstalledFiles
    internal var _cachedFileNames = emptyList<String>()
    private var _scanDir: Path? = null // каталог последнего сканирования

    /**
     * Поиск модов по запросу с указанием версии MC и загрузчика.
     */
    fun search(query: String, mcVersion: String? = null, loader: String? = null) {
        _searchQuery.value = query
        loadFirstPage(query, mcVersion, loader, "SEARCH")
    }

    /**
     * Повторить последний запрос первой страницы (например, после ошибки сети).
     * Запрос, mcVersion и loader берутся из последней загрузки первой страницы.
     */
    fun retry() {
        loadFirstPage(lastQuery, lastMcVersion, lastLoader, "RETRY")
    }

    /**
     * Загрузка первой страницы с заданными параметрами поиска.
     * Предыдущая задача поиска отменяется; флаг загрузки сбрасывает
     * только актуальная задача.
     */
    private fun loadFirstPage(query: String, mcVersion: String?, loader: String?, tag: String) {
        lastQuery = query
        lastMcVersion = mcVersion
        lastLoader = loader
        // Paging state is reset before the old job is cancelled, so loadMore sees page 0 and
        // hasMore true for the new query.
        currentPage = 0
        _hasMore.value = true
        listJob?.cancel()
        moreJob?.cancel()
        _isLoadingMore.value = false
        // The job is created lazily and started only after assignment, so listJob already holds it
        // when the body reads coroutineContext[Job]; with eager start the finally check could
        // compare against the previous job.
        listJob = scope.launch(start = CoroutineStart.LAZY) {
            val myJob = coroutineContext[Job]
            _isLoading.value = true
            try {
                val results = ModrinthCatalog.search(query, mcVersion, loader, pageSize, 0, projectType)
                _searchResults.value = results
                _catalogUnavailable.value = false
                // A short first page means there is nothing further; for example 13 results with
                // pageSize 20 turns off loadMore.
                if (results.size < pageSize) _hasMore.value = false
                matchInstalledAgainstResults()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                System.err.println("[$tag] Modrinth: ${e.message}")
                _searchResults.value = emptyList()
                _hasMore.value = false
                _catalogUnavailable.value = true
            } finally {
                // Only the job still stored in listJob may clear the flag; a cancelled older
                // search finishing late must not hide the spinner of the newer one that replaced
                // it.
                if (listJob == myJob) _isLoading.value = false
            }
        }
        listJob?.start()
    }

    /**
     * Загрузка следующей страницы результатов поиска (ленивая подгрузка при скролле).
     */
    fun loadMore(mcVersion: String? = null, loader: String? = null) {
        // The guard sets isLoadingMore atomically on the caller's thread, so only one of two
        // quick calls can pass it.
        if (!_hasMore.value || !_isLoadingMore.compareAndSet(false, true)) return
        // The page counter is advanced before the request, so page 1 asks for offset 20 and page 2
        // for offset 40; after a failure hasMore is false and the counter is not rolled back.
        currentPage++
        val offset = currentPage * pageSize
        moreJob = scope.launch(start = CoroutineStart.LAZY) {
            val myJob = coroutineContext[Job]
            _isLoadingMore.value = true
            try {
                // The query comes from the last first-page load, but mcVersion and loader come
                // from the caller, so they must match the ones passed to search or the appended
                // page belongs to a different filter.
                val results = ModrinthApi.search(lastQuery, mcVersion, loader, limit = pageSize, offset = offset, projectType = projectType)
                if (results.isEmpty()) {
                    _hasMore.value = false }
                else {
                    // New results are appended to the current list rather than replacing it; a
                    // first-page load that starts meanwhile cancels this request.
                    _searchResults.value = _searchResults.value + results
                    if (results.size < pageSize) _hasMore.value = false
                    matchInstalledAgainstResults()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _hasMore.value = false
            }
            finally { if (moreJob == myJob) _isLoadingMore.value = false }
        }
        moreJob?.start()
    }

    // ========== ДЕЙСТВИЯ ПОЛЬЗОВАТЕЛЯ ==========

    /**
     * Показать детальную информацию о моде (загружает данные проекта с Modrinth).
     */
    fun selectMod(projectId: String) {
        scope.launch { selectModCoroutine(projectId) }
    }

    /**
     * Установить конкретную версию мода.
     *
     * @param version Версия мода
     * @param modsDir Папка для установки
     * @param onComplete Коллбэк с результатом (true = успех)
     */
    fun installMod(version: ModVersion, modsDir: Path, onComplete: (Boolean) -> Unit = {}) {
        scope.launch { installModCoroutine(modsDir, version, onComplete) }
    }

    /**
     * Установить мод по projectId с учётом версии MC и загрузчика.
     */
    fun installModByProjectId(projectId: String, mcVersion: String, loader: String?, modsDir: Path) {
        scope.launch { installModByProjectIdCoroutine(projectId, mcVersion, loader, modsDir) }
    }

    /**
     * Загрузить список популярных модов (поиск с пустым запросом).
     */
    fun loadTrending(mcVersion: String? = null, loader: String? = null) {
        loadFirstPage("", mcVersion, loader, "TRENDING")
    }

    /**
     * Очистить выбранный мод (возврат к списку).
     */
    fun clearSelection() { _selectedMod.value = null }

    /**
     * Убрать ошибку установки для конкретного мода.
     */
    fun clearError(projectId: String) {
        _installErrors.value = _installErrors.value - projectId
    }

    /**
     * Принять установку зависимостей для мода.
     */
    fun acceptDeps(forProjectId: String) {
        val pending = _pendingDeps.value[forProjectId] ?: return
        // The entry is removed before installing so a second accept for the same project does
        // nothing; each dependency is then installed in its own coroutine, in no fixed order.
        _pendingDeps.value = _pendingDeps.value - forProjectId
        for (dep in pending.deps) {
            installModByProjectId(dep.projectId, pending.mcVersion, pending.loader, pending.modsDir)
        }
    }

    /**
     * Отклонить установку зависимостей.
     */
    fun dismissDeps(forProjectId: String) {
        _pendingDeps.value = _pendingDeps.value - forProjectId
    }

    /**
     * Просканировать папку с установленными модами, чтобы отображать
     * статус установки в списке.
     *
     * @param dir Папка с установленными модами
     */
    fun scanInstalledFiles(dir: Path) {
        // The directory is stored synchronously, before the scan coroutine runs, so the latest
        // requested directory is known even while an earlier scan is still in progress.
        _scanDir = dir
        scope.launch { scanInstalledFilesCoroutine(dir) }
    }

    /** Вычислить SHA-512 хеш файла в виде hex-строки */
    internal fun sha512(p: Path): String {
        val md = MessageDigest.getInstance("SHA-512")
        // The file is read in 8 KiB chunks, so large jars are hashed without being loaded into
        // memory at once.
        Files.newInputStream(p).use { ins -> val buf = ByteArray(8192); var n: Int; while (ins.read(buf).also { n = it } != -1) md.update(buf, 0, n) }
        // Each byte is printed as two lowercase hex digits, giving a 128-character string for the
        // 64-byte SHA-512 digest.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Сопоставить установленные файлы с текущими результатами поиска.
     *
     * Алгоритм:
     * 1. Берём slug мода и title в нижнем регистре, в title пробелы заменяются на дефисы
     * 2. Проверяем содержится ли slug или title в имени файла
     * 3. Если не содержится, разбиваем slug по дефисам на слова длиной > 2 символов
     *    и проверяем, что все они есть в имени файла (нужно минимум 2 таких слова)
     *
     * Примеры:
     * - slug "jei", title "Just Enough Items" → файл "just-enough-items-9.7.jar"
     *   → title "just-enough-items" содержится в имени → найден!
     * - slug "fabric-api", title "Fabric API" → файл "fabric-api-0.133.jar"
     *   → slug "fabric-api" содержится в имени → найден!
     * - slug "asyncparticles", title "Async Particles" → файл "asyncparticles-2.7.4_mc1.20.6.jar" → найден! (без дефиса)
     * - slug "blood-magic", title "Blood Magic" → файл "blood-magic-1.0.3.jar" → найден!
     */
    internal fun matchInstalledAgainstResults() {
        // With no scanned file names nothing is marked; the check runs again after each page
        // arrives, so a scan finishing later must trigger its own matching.
        if (_cachedFileNames.isEmpty()) return
        val currentResults = _searchResults.value
        val installed = mutableSetOf<String>()
        for (mod in currentResults) {
            val slug = mod.slug.lowercase()
            // Only spaces become hyphens, so titles with other punctuation such as colons or
            // apostrophes rarely match a file name by title.
            val title = mod.title.lowercase().replace(" ", "-")
            // Words of two letters or fewer are dropped to avoid matching short fragments like
            // "of" anywhere in a file name.
            val slugWords = slug.split("-").filter { it.length > 2 }
            val isInstalled = _cachedFileNames.any { fname ->
                if (fname.contains(slug) || fname.contains(title)) return@any true
                // Разбивка по словам: нужно минимум 2 слова
                if (slugWords.size >= 2) return@any slugWords.all { w -> fname.contains(w) }
                false
            }
            if (isInstalled) installed.add(mod.projectId)
        }
        // Matches are only added, never removed, so a project stays marked as installed for the
        // life of this object even after its file disappears.
        _installedProjectIds.value = _installedProjectIds.value + installed
    }

    /**
     * Освободить ресурсы: отменить все корутины.
     */
    fun dispose() {
        // After cancel the scope accepts no new work: any later search, install or scan call
        // launches nothing, so this object cannot be reused.
        scope.cancel()
    }
}
