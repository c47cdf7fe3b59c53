/*
 * Holds the instance registry plus import and export dialog states as StateFlows for the UI to
 * observe. Refresh, activation, updates and setIcon work on the caller's thread and replace the
 * registry snapshot with what InstanceRegistryManager returns; creation, deletion, shortcuts,
 * detection, import and export run in a private IO scope. Import and export each keep their latest
 * Job so the close methods can cancel it and reset the state to Idle. Progress callbacks only
 * touch a state that is still Running, so a cancelled task cannot revive a closed dialog.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.InstanceRegistry
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.pack.ImportDetection
import ru.torrazo.launcher.pack.ImportDetector
import ru.torrazo.launcher.pack.PackExporter
import ru.torrazo.launcher.system.SystemInfo

/* ------- ViewModel ------- */

/** Предел размера иконки — 4 МБ. */
private const val MAX_ICON_BYTES = 4L * 1024 * 1024

/** Первые восемь байт любого валидного PNG. */
private val PNG_MAGIC = byteArrayOf(
    0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
    0x0D, 0x0A, 0x1A, 0x0A,
)

/** Шаблон имени файла иконки. */
private val ICON_FILE = Regex("""icon-\d+\.png""")

class InstancesViewModel {

    // SupervisorJob keeps one failing child from cancelling the rest; every launch here starts on
    // IO, so callbacks switch to Main explicitly.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("InstancesVM"))
    // Loaded synchronously at construction; internal so confirmImportCoroutine can publish
    // registry changes.
    internal val _registry = MutableStateFlow(InstanceRegistryManager.load())
    val registry: StateFlow<InstanceRegistry> = _registry.asStateFlow()

    val instances: List<Instance> get() = _registry.value.instances
    val activeId: String? get() = _registry.value.activeId

    fun refresh() {
        _registry.value = InstanceRegistryManager.load()
    }

    fun setActive(instanceId: String) {
        _registry.value = InstanceRegistryManager.setActive(instanceId)
    }

    /**
     * Создаёт свою сборку в фоне на IO. [onResult] вызывается на Main.
     */
    fun createCustom(
        name: String,
        mcVersion: String,
        loaderType: LoaderType,
        ramMb: Int = SystemInfo.recommendedRamMb,
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        // On a manager exception the registry keeps its old snapshot; either way onResult runs on
        // Main, not on IO.
        scope.launch {
            try {
                _registry.value = InstanceRegistryManager.createCustom(
                    name = name, mcVersion = mcVersion, loaderType = loaderType, ramMb = ramMb,
                )
                withContext(Dispatchers.Main) { onResult(Result.success(Unit)) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onResult(Result.failure(e)) }
            }
        }
    }

    fun delete(instanceId: String, onResult: (Result<Unit>) -> Unit = {}) {
        scope.launch {
            try {
                _registry.value = InstanceRegistryManager.delete(instanceId)
                withContext(Dispatchers.Main) { onResult(Result.success(Unit)) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onResult(Result.failure(e)) }
            }
        }
    }

    fun updateInstance(instanceId: String, transform: (Instance) -> Instance) {
        _registry.value = InstanceRegistryManager.update(instanceId, transform)
    }

    // === Иконка сборки ===

    /**
     * Ставит [source] иконкой сборки: проверяет PNG (магические байты,
     * ≤ 4 МБ), кладёт копию рядом с каталогом `game` под уникальным
     * именем и удаляет прежние иконки. Вызывать на IO.
     */
    fun setIcon(instanceId: String, source: File): Result<Unit> = runCatching {
        // Each require or error below throws inside runCatching, so the caller gets Result.failure
        // with that message rather than an exception.
        require(source.isFile) { "Файл не найден" }
        // The range also rejects empty files: 0 bytes fails with the size message, while 4194304
        // bytes is still accepted.
        require(source.length() in 1..MAX_ICON_BYTES) { "Картинка больше 4 МБ" }
        val bytes = source.readBytes()
        // A 5-byte file fails here before any indexing, since all eight signature bytes must be
        // present.
        val isPng = bytes.size >= PNG_MAGIC.size && PNG_MAGIC.indices.all { bytes[it] == PNG_MAGIC[it] }
        require(isPng) { "Нужна картинка PNG" }
        val instance = instances.find { it.id == instanceId } ?: error("Сборка не найдена")
        val dir = InstanceRegistryManager.getGameDir(instance).parent
        // A name like icon-123.png matches ICON_FILE, so the next call finds and deletes it.
        val target = dir.resolve("icon-${System.currentTimeMillis()}.png")
        // Written before cleanup, so a failed write leaves the previous icons in place.
        Files.write(target, bytes)
        // Удаляем прежние иконки, оставляем только новую.
        Files.list(dir).use { files ->
            files.filter { it != target && ICON_FILE.matches(it.fileName.toString()) }
                .forEach { runCatching { Files.deleteIfExists(it) } }
        }
        updateInstance(instanceId) { it.copy(iconPath = target.toAbsolutePath().toString()) }
        Unit
    }

    // === Ярлык ===

    /**
     * Создаёт в фоне ярлык для запуска сборки [instance]; результат
     * передаётся в [onResult].
     */
    fun createShortcut(instance: Instance, onResult: (Result<Path>) -> Unit) {
        scope.launch { createShortcutCoroutine(instance, onResult) }
    }

    // === Импорт сборки ===

    internal val _import = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val importState: StateFlow<ImportUiState> = _import.asStateFlow()
    // Holds whichever of the detection or import jobs started last; closeImport cancels it.
    private var importJob: Job? = null

    /** Открывает экран импорта: сразу — панель выбора источника, затем подгружает известные места. */
    fun openImport() {
        if (_import.value is ImportUiState.Running) return
        _import.value = ImportUiState.Choose(emptyList())
        scope.launch {
            // A failing lookup leaves the list empty; the update applies only while still in
            // Choose, so it never overwrites a state reached meanwhile.
            val places = runCatching { ImportDetector.knownPlaces() }.getOrDefault(emptyList())
            _import.update { s -> if (s is ImportUiState.Choose) ImportUiState.Choose(places) else s }
        }
    }

    /** Папка/архив выбраны — прогоняем детектор. */
    fun detectImport(path: Path) {
        _import.value = ImportUiState.Detecting
        importJob = scope.launch {
            _import.value = when (val r = ImportDetector.detect(path)) {
                is ImportDetection.Found -> ImportUiState.Preview(r.candidates, 0)
                is ImportDetection.NotRecognized -> ImportUiState.Failed(r.reason)
            }
        }
    }

    /** Сменить выбранный кандидат в превью. */
    fun selectImportCandidate(index: Int) {
        // Not range-checked here; an out-of-range index makes confirmImport return early through
        // getOrNull.
        _import.update { s -> if (s is ImportUiState.Preview) s.copy(selected = index) else s }
    }

    /** Подтвердил превью — запускаем импорт выбранного кандидата. */
    fun confirmImport() {
        val preview = _import.value as? ImportUiState.Preview ?: return
        val candidate = preview.candidates.getOrNull(preview.selected) ?: return
        // Checked before any registry entry exists, so there is nothing to roll back.
        if (candidate.mcVersion.isBlank()) {
            _import.value = ImportUiState.Failed(
                "В сборке не указана версия Minecraft — перенести не получится",
            )
            return
        }
        // Set synchronously so openImport's Running guard holds before the coroutine starts;
        // progress stays null until the importer reports.
        _import.value = ImportUiState.Running(candidate.name, null)
        importJob = scope.launch { confirmImportCoroutine(candidate) }
    }

    /** Закрыть/отменить экран импорта (во время импорта — отмена задачи). */
    fun closeImport() {
        // Cancelling a running import triggers the rollback in confirmImportCoroutine, which
        // deletes the new entry.
        importJob?.cancel()
        importJob = null
        _import.value = ImportUiState.Idle
    }

    // === Экспорт сборки ===

    private val _export = MutableStateFlow<ExportUiState>(ExportUiState.Idle)
    val exportState: StateFlow<ExportUiState> = _export.asStateFlow()
    private var exportJob: Job? = null

    /** Открывает диалог экспорта сборки. */
    fun openExport(instance: Instance) {
        // Серверные сборки не выгружаются.
        if (instance.serverManaged) return
        // Пока идёт экспорт, диалог заново не открываем.
        if (_export.value is ExportUiState.Running) return
        // Ask holds the instance until runExport receives a target.
        _export.value = ExportUiState.Ask(instance)
    }

    /** Запускает экспорт (после выбора в [ExportUiState.Ask]). */
    fun runExport(instance: Instance, target: Path, includeWorlds: Boolean) {
        _export.value = ExportUiState.Running(instance, null)
        exportJob = scope.launch {
            _export.value = try {
                val gameDir = InstanceRegistryManager.getGameDir(instance)
                val report = PackExporter.export(instance, gameDir, target, includeWorlds) { p ->
                    _export.update { s -> if (s is ExportUiState.Running) s.copy(progress = p) else s }
                }
                ExportUiState.Done(report)
            } catch (ce: CancellationException) {
                // Without this the Exception catch below would record a user cancel as Failed.
                throw ce // отмену пробрасываем; закрытием занимается [closeExport]
            } catch (e: Exception) {
                ExportUiState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Закрыть экран экспорта (во время — отмена работы). */
    fun closeExport() {
        // The cancel reaches the rethrow in runExport, so the Idle set here stays.
        exportJob?.cancel()
        exportJob = null
        _export.value = ExportUiState.Idle
    }

    // After this every launch on the scope is cancelled at once, so the view model cannot be
    // reused.
    fun dispose() {
        scope.cancel()
    }
}
