package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo

/**
 * Автоматическое определение директории .minecraft для каждой ОС.
 *
 * Windows:  %APPDATA%\.minecraft
 * macOS:    ~/Library/Application Support/minecraft
 * Linux:    ~/.minecraft
 */
object MinecraftDetector {

  /**
   * Возвращает Path к .minecraft, создавая директорию, если её нет.
   */
  fun detect(): Path {
    val platform = PlatformInfo.detect()
    val dir = when (platform.os) {
      OsType.WINDOWS -> {
        val appdata = System.getenv("APPDATA")
        if (appdata != null) {
          Paths.get(appdata, ".minecraft")
        } else {
          // Falls back to the usual Roaming location when APPDATA is not set.
          Paths.get(System.getProperty("user.home"), "AppData", "Roaming", ".minecraft")
        }
      }
      OsType.MACOS -> {
        Paths.get(System.getProperty("user.home"),
          "Library", "Application Support", "minecraft")
      }
      OsType.LINUX -> {
        Paths.get(System.getProperty("user.home"), ".minecraft")
      }
    }

    // Создаём если не существует
    if (!Files.exists(dir)) {
      // Creation errors are swallowed; the path is returned even if the directory could not be
      // made, so callers must cope with a missing folder.
      try { Files.createDirectories(dir) } catch (_: Exception) {}
    }
    return dir
  }

  /**
   * Папка данных лаунчера внутри .minecraft: .minecraft/altera/
   */
  fun alteraDataDir(): Path {
    // Each call re-detects the platform and re-checks the .minecraft directory on disk.
    val mcDir = detect()
    val alteraDir = mcDir.resolve("altera")
    if (!Files.isDirectory(alteraDir)) {
      // As in detect, failure to create is ignored and the path is still returned.
      try { Files.createDirectories(alteraDir) } catch (_: Exception) {}
    }
    return alteraDir
  }

  /**
   * Папка для общих файлов (моды, конфиги, ресурспаки).
   * .minecraft/altera/shared/
   */
  fun sharedDir(): Path {
    val dir = alteraDataDir().resolve("shared")
    if (!Files.isDirectory(dir)) {
      try { Files.createDirectories(dir) } catch (_: Exception) {}
    }
    return dir
  }

  /**
   * Папка для изолированных инстансов (каждый клиент/версия в своей папке).
   * .minecraft/altera/instances/
   */
  fun instancesDir(): Path {
    val dir = alteraDataDir().resolve("instances")
    if (!Files.isDirectory(dir)) {
      try { Files.createDirectories(dir) } catch (_: Exception) {}
    }
    return dir
  }
}
