package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import ru.torrazo.launcher.instance.InstallVerifier.FileCheck
import ru.torrazo.launcher.instance.InstallVerifier.Kind
import ru.torrazo.launcher.model.Instance

/**
 * Проверка и ремонт файлов инстанса: ванильные файлы версии, библиотеки профиля и ассеты.
 * Битые или отсутствующие файлы докачиваются через [download].
 * Нет json версии — проверка пропускается; ошибка отдельной скачки попадает в список
 * неудавшихся в отчёте и не прерывает весь ремонт.
 */
suspend fun verifyAndRepair(
    mcDir: Path,
    instance: Instance,
    onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    log: (String) -> Unit = {},
    download: suspend (FileCheck) -> Unit,
): InstallVerifier.VerifyReport = withContext(Dispatchers.IO) {
    // The path follows the versions/<mcVersion>/<mcVersion>.json layout; when that file is
    // missing, the report counts zero files and carries the trailing true flag, which the normal
    // path never passes.
    val versionJsonFile = mcDir.resolve("versions/${instance.mcVersion}/${instance.mcVersion}.json")
    if (!Files.isRegularFile(versionJsonFile)) {
        // Json версии нет — проверять нечего.
        return@withContext InstallVerifier.VerifyReport(0, 0, emptyList(), true)
    }
    val versionText = Files.readString(versionJsonFile)
    val versionJson = runCatching {
        InstallVerifier.json.parseToJsonElement(versionText).jsonObject
    }.getOrElse {
        // Json версии повреждён — без него план не построить, поэтому скачиваем его заново и продолжаем.
        log("  🔧 json версии повреждён — скачиваю заново")
        // The file is deleted first so that ensureClientJar fetches the json again; if it is still
        // unreadable afterwards, the parse below throws out of the whole repair.
        Files.deleteIfExists(versionJsonFile)
        VersionResolver.ensureClientJar(instance, mcDir, log)
        InstallVerifier.json.parseToJsonElement(Files.readString(versionJsonFile)).jsonObject
    }

    // Keyed by path, and putIfAbsent keeps the first plan for a path, so vanilla entries win over
    // library and asset entries that share it, and each file is checked once.
    val checks = LinkedHashMap<Path, FileCheck>()
    InstallVerifier.planVanilla(versionJson, mcDir, instance.mcVersion).forEach { checks.putIfAbsent(it.path, it) }
    InstallVerifier.profileJson(instance, mcDir)?.let { pj ->
        InstallVerifier.planLibraries(pj, mcDir).forEach { checks.putIfAbsent(it.path, it) }
    }

    // Битый индекс ассетов чиним сразу: по нему ниже планируются сами ассеты.
    val failed = mutableListOf<String>()
    var fixed = 0
    val assetIndex = checks.values.firstOrNull { it.kind == Kind.ASSET_INDEX }
    // The index is repaired before selectBroken, because planAssets below reads it; otherwise
    // stale or corrupt index contents would decide which assets get checked.
    if (assetIndex != null && InstallVerifier.isBroken(assetIndex)) {
        runCatching {
            download(assetIndex)
            fixed++
        }
            .onFailure { failed += "${assetIndex.path.fileName}: ${it.message ?: it.javaClass.simpleName}" }
    }
    if (assetIndex != null && Files.isRegularFile(assetIndex.path)) {
        // An index that can't be parsed just adds no asset checks instead of aborting the repair.
        runCatching { InstallVerifier.planAssets(Files.readString(assetIndex.path), mcDir) }
            .getOrDefault(emptyList())
            .forEach { checks.putIfAbsent(it.path, it) }
    }

    val all = checks.values.toList()
    val broken = InstallVerifier.selectBroken(all, onProgress)
    if (broken.isNotEmpty()) {
        log("  🔧 Битых или отсутствующих файлов: ${broken.size} — докачиваю")
    }

    // Докачка параллельно, не более 8 скачиваний одновременно.
    val fixedNow = AtomicInteger(0)
    // Launched downloads append from several threads, hence the synchronized list and the atomic
    // counter.
    val failedNow = Collections.synchronizedList(mutableListOf<String>())
    // Each failure is recorded per file, so one bad download never cancels its siblings in
    // coroutineScope.
    val sem = Semaphore(InstallVerifier.DOWNLOAD_THREADS)
    coroutineScope { verifyAndRepairBroken(broken, sem, failedNow, download, fixedNow) }
    fixed += fixedNow.get()
    failed += failedNow
    // Если среди битых файлов были natives-библиотеки, удаляем маркер natives/.arch.
    val hadNativesBreak = broken.any { f ->
        f.kind == Kind.LIBRARY && f.path.fileName.toString().contains("natives")
    }
    // Deleting the marker makes the natives get unpacked again from the repaired jars; a failed
    // delete is ignored.
    if (hadNativesBreak) {
        runCatching {
            Files.deleteIfExists(mcDir.resolve("versions/${instance.mcVersion}/natives/.arch"))
        }
    }

    log("  ✓ Проверено ${all.size}, исправлено $fixed" + if (failed.isNotEmpty()) ", не удалось ${failed.size}" else "")
    InstallVerifier.VerifyReport(all.size, fixed, failed.toList())
}
