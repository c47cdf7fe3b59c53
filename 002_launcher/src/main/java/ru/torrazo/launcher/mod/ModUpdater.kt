package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.api.ModrinthVersion
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.model.ModVersion

/**
 * Обновление модов сборки через Modrinth. Ключ — сам файл: хэш sha512
 * `.jar` в `mods/`. Один батч-запрос на «последняя версия для этого лоадера
 * и версии MC», один — на «какая версия у установленных файлов», дальше
 * чистая логика выбора.
 *
 * Сборки, управляемые сервером, не трогаем вовсе.
 */
object ModUpdater {

    /** Один установленный файл: путь и его sha512. */
    data class LocalMod(val path: Path, val sha512: String)

    /** Одно предложенное обновление. */
    data class Update(
        val path: Path,
        val projectId: String,
        val fromVersion: String,
        val toVersion: String,
        /** Файл новой версии. */
        val target: ModVersion,
    )

    /**
     * Сборка вообще из сферы ответственности обновления модов?
     *
     * Нет для сборок, управляемых сервером, и для лоадеров, под которые
     * в Modrinth искать нечего (vanilla).
     */
    fun canUpdate(instance: Instance): Boolean =
        !instance.serverManaged && loadersFor(instance.loaderType).isNotEmpty()

    /**
     * Лоадеры для поиска версии. Quilt загружает и Fabric-моды, поэтому
     * для него ищем по обоим.
     */
    fun loadersFor(loader: LoaderType): List<String> = when (loader) {
        LoaderType.VANILLA -> emptyList()
        /**
         * Both slugs are sent, so Fabric-only mods are also searched for Quilt.
         */
        LoaderType.QUILT -> listOf("quilt", "fabric")
        else -> listOfNotNull(loader.modrinthSlug)
    }

    /**
     * Результат проверки. [Unreachable] — API не ответил, в отличие от
     * «обновлений нет».
     */
    sealed interface CheckResult {
        data class Found(val updates: List<Update>) : CheckResult
        data object Unreachable : CheckResult
    }

    /**
     * Ищет обновления для [mods] установленной сборки [instance].
     *
     * @return предложенные обновления; [CheckResult.Unreachable], если API
     *   недоступен — вызывающий решает, это молчание или сообщение.
     */
    suspend fun check(instance: Instance, mods: List<LocalMod>): CheckResult {
        if (!canUpdate(instance) || mods.isEmpty()) return CheckResult.Found(emptyList())
        // Identical files share a hash; one lookup serves them all.
        val hashes = mods.map { it.sha512 }.distinct()

        val latest = ModrinthApi.latestVersionsByHashes(
            hashes,
            loadersFor(instance.loaderType),
            listOf(instance.mcVersion),
        ) ?: return CheckResult.Unreachable
        // An empty map means none of the files are known to Modrinth for this loader and version,
        // which differs from the null that means Unreachable.
        if (latest.isEmpty()) return CheckResult.Found(emptyList())

        // Текущие версии — вторым запросом; если он не ответил, select()
        // обходится без них.
        val current = ModrinthApi.versionsByHashes(latest.keys.toList()) ?: emptyMap()
        return CheckResult.Found(select(mods, current, latest))
    }

    /**
     * Чистая логика выбора обновлений (тестируема без сети).
     *
     * @param current текущие версии по хэшам; может не хватать записей —
     *   тогда «было» берётся из имени файла.
     * @param latest свежие версии по хэшам установленных файлов.
     */
    internal fun select(
        mods: List<LocalMod>,
        current: Map<String, ModrinthVersion>,
        latest: Map<String, ModrinthVersion>,
    ): List<Update> = mods.mapNotNull { mod ->
        // Хэш ищем как есть и в нижнем регистре.
        val hashKey = mod.sha512.lowercase()
        val newer = latest[mod.sha512] ?: latest[hashKey] ?: return@mapNotNull null
        val installed = current[mod.sha512] ?: current[hashKey]
        val target = newer.toModVersion() ?: return@mapNotNull null
        // A blank target hash cannot be verified on download, and a hash equal to the local one
        // means this file already is the newest, so neither becomes an update.
        if (target.sha512.isBlank() || target.sha512.equals(hashKey, ignoreCase = true)) return@mapNotNull null
        // Same version id means no update even if the hashes differ.
        if (installed != null && installed.id == newer.id) return@mapNotNull null
        // Бету/альфу предлагаем только туда, где уже стоит не релиз.
        val installedIsRelease = installed?.versionType ?: "release" == "release"
        if (newer.versionType != "release" && installedIsRelease) return@mapNotNull null
        // Обновление с небезопасным именем файла не предлагаем.
        safeFileName(target.fileName) ?: return@mapNotNull null
        val oldFile = mod.path.fileName.toString()
        Update(
            path = mod.path,
            projectId = newer.projectId,
            fromVersion = installed?.versionNumber?.takeIf { it.isNotBlank() }
                ?: oldFile.removeSuffix(".disabled").removeSuffix(".jar"),
            toVersion = newer.versionNumber.takeIf { it.isNotBlank() }
                ?: target.fileName.removeSuffix(".jar"),
            target = target,
        )
    }.sortedBy { it.path.fileName.toString().lowercase() }

    /**
     * Скачивает найденное обновление через [cacheDir] и подменяет файл мода;
     * старый файл удаляется.
     *
     * @param log строки для консоли запуска («мод: было → стало»).
     * @return путь файла мода на диске.
     * @throws Exception при неудаче скачивания: старая версия к
     *   этому моменту ещё лежит на месте.
     */
    suspend fun apply(
        update: Update,
        cacheDir: Path,
        log: (String) -> Unit = {},
    ): Path = withContext(Dispatchers.IO) {
        log("${update.path.fileName}: ${update.fromVersion} → ${update.toVersion}")
        applyModUpdate(update, cacheDir, log)
    }

    /** Последний компонент пути, если это безопасное имя `.jar`; иначе null. */
    internal fun safeFileName(raw: String): String? {
        // Both separators are stripped, so "a/b\\c.jar" gives "c.jar".
        val name = raw.substringAfterLast('/').substringAfterLast('\\')
        return name.takeIf {
            it.isNotBlank() && !it.startsWith(".") && !it.contains("..") && it.endsWith(".jar")
        }
    }
}
