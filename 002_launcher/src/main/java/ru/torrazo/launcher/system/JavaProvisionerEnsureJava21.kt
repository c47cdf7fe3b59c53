package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * ensureJava21(launcherDir, log, onProgress?).
 *
 * Логика:
 * 1. Если есть встроенная, системная или ранее скачанная Java 21 — вернуть путь.
 * 2. Иначе скачать Azul Zulu 21 с CDN с повторными попытками
 *    и проверкой SHA-256.
 * 3. Распаковать и вернуть путь к java.
 *
 * onProgress — колбэк прогресса загрузки (0.0..1.0), опционален.
 */
internal suspend fun JavaProvisioner.ensureJava21(
  launcherDir: Path,
  log: (String) -> Unit,
  onProgress: ((Float) -> Unit)? = null,
): String = withContext(Dispatchers.IO) {
  // Встроенная Java в дистрибутиве — без скачивания.
  bundledJava()?.let {
    log("  [Java] Встроенная Java 21 (без загрузки)")
    return@withContext it
  }

  // 1. Уже есть подходящая?
  JavaFinder.findBest()?.let {
    log("  [Java] Найдена системная Java ${it.version}: ${it.path}")
    return@withContext it.path
  }

  log("  [Java] Java 21 не найдена в системе")

  val platform = PlatformInfo.detect()
  val runtimeDir = launcherDir.resolve("runtime")

  // 2. Уже скачали раньше?
  findJavaRecursive(runtimeDir, platform)?.let { path ->
    val info = JavaFinder.detectVersion(path)
    if (info != null && info.version == 21) {
      log("  [Java] Используется ранее скачанная Java ${info.version}")
      return@withContext path
    }
  }

  // 3. Скачиваем Azul Zulu 21
  log("  [Java] Скачивание Java 21 (Azul Zulu)...")

  // The archive name and its expected SHA-256 come from the same artifact, so the hash check below
  // always matches the file actually requested.
  val artifact = azulArtifact(platform)
  val url = "https://cdn.azul.com/zulu/bin/${artifact.file}"
  // Windows builds ship as zip, others as tar.gz; the temp name keeps the extension so extract can
  // pick the right unpacker.
  val ext = if (platform.os == ru.torrazo.launcher.model.OsType.WINDOWS) ".zip" else ".tar.gz"
  val temp = runtimeDir.resolve("jre-download$ext")

  java.nio.file.Files.createDirectories(runtimeDir)

  // 3a. Скачиваем с повторными попытками
  var lastError: Exception? = null
  var downloaded = false

  for (attempt in 1..3) {
    try {
      // Progress is reported only when the server gives a total length; with an unknown total the
      // callback stays silent.
      HttpEngine.downloadFile(url, temp, onProgress = { downloaded_, total_ ->
        if (total_ > 0) {
          val progress = downloaded_.toFloat() / total_
          onProgress?.invoke(progress)
          val pct = (progress * 100).toInt()
          // Logs only at whole quarters (25, 50, 75, 100%); several chunks can land on the same
          // percent, so a line may repeat.
          if (pct % 25 == 0 && pct > 0) {
            val mbDone = downloaded_ / (1024 * 1024)
            val mbTotal = total_ / (1024 * 1024)
            log("  [Java] Скачано: $mbDone / $mbTotal MB ($pct%)")
          }
        }
      })
      downloaded = true
      break
    } catch (e: Exception) {
      lastError = e
      log("  [Java] ⚠ Попытка $attempt/3 не удалась: ${e.message}")
      // A partial file from a failed attempt is removed so the next attempt starts clean.
      runCatching { java.nio.file.Files.deleteIfExists(temp) }
      // Backoff grows linearly: 2 s after the first failure, 4 s after the second, none after the
      // third.
      if (attempt < 3) kotlinx.coroutines.delay(2000L * attempt)
    }
  }

  if (!downloaded) {
    throw IllegalStateException("Не удалось скачать Java после 3 попыток: ${lastError?.message}")
  }

  // 3b. Верификация хеша SHA-256. Промах = битый файл → удаляем и не распаковываем.
  try {
    IntegrityVerifier.verifySha256(temp, artifact.sha256)
  } catch (e: Exception) {
    // A file with a wrong hash is deleted so a later run re-downloads instead of reusing it.
    java.nio.file.Files.deleteIfExists(temp)
    throw IllegalStateException("Проверка целостности Java не прошла — скачивание повреждено. Повторите попытку.")
  }
  log("  [Java] Контрольная сумма SHA-256 подтверждена ✓")

  val realSize = java.nio.file.Files.size(temp)
  // Even with a matching hash, anything under about 20 MB is rejected as not a real JRE archive.
  if (realSize < 20_000_000L) {
    java.nio.file.Files.deleteIfExists(temp)
    throw IllegalStateException("Скачанный файл повреждён ($realSize bytes). Проверьте интернет-соединение.")
  }

  log("  [Java] Распаковка...")

  // 3c. Очищаем старые каталоги распаковки, затем распаковываем
  runCatching {
    // Every subdirectory of runtime is wiped, including older extracted JREs; the temp archive is
    // a file and survives. Failures here are ignored.
    java.nio.file.Files.list(runtimeDir).use { ps ->
      ps.filter { java.nio.file.Files.isDirectory(it) }
        .forEach { it.toFile().deleteRecursively() }
    }
  }

  extract(temp, runtimeDir, platform)
  java.nio.file.Files.deleteIfExists(temp)

  // 3d. Находим java для платформы и верифицируем
  val javaPath = findExtractedJava(runtimeDir, platform)
    ?: throw IllegalStateException("Java была скачана, но не удалось найти исполняемый файл в распакованном архиве.")

  val verInfo = JavaFinder.detectVersion(javaPath)
  // Only exactly version 21 is accepted; a missing or different version ends in an exception.
  if (verInfo != null && verInfo.version == 21) {
    log("  [Java] ✓ Java ${verInfo.version} установлена: $javaPath")
    return@withContext javaPath
  }

  throw IllegalStateException(
    "Скачанная Java имеет версию ${verInfo?.version ?: "?"}, а нужна 21+. " +
    "Попробуйте удалить папку runtime/ и перезапустить."
  )
}
