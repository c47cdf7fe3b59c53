package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory
import kotlin.io.path.name

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo

/**
 * Ярлык сборки на рабочем столе.
 *
 * Все три платформы делают одну и ту же вещь: создают **файл-ярлык**,
 * который при двойном клике запускает нас с `--launch <id>`. Меняется
 * только, чем этот файл является (.lnk / .app / .desktop).
 *
 * Инварианты:
 *  - в ярлык попадает только `--launch <id>` и только с проверенным [isValidId] аргументом;
 *  - на dev-запуске ([launcherExecutable] == null) создавать нечего, и мы не запихиваем в ярлык путь к `java` — падаем с честной ошибкой.
 */
object DesktopShortcut {

    const val LAUNCH_ARG = "--launch"

    /** Допустимый id сборки: безопасен и в имени файла, и в командной строке. */
    private val SAFE_ID = Regex("[A-Za-z0-9._-]{1,64}")

    /** Префикс CFBundleIdentifier у наших .app — по нему узнаём свои среди чужих. */
    private const val BUNDLE_PREFIX = "ru.alterarp.launcher.shortcut."

    fun isValidId(id: String): Boolean = id.matches(SAFE_ID)

    /** id из `--launch <id>` или null. */
    fun parseLaunchArg(args: Array<String>): String? {
        val i = args.indexOf(LAUNCH_ARG)
        // When --launch is the last argument, getOrNull returns null, and the --launch= form is
        // not tried.
        val raw = if (i >= 0) args.getOrNull(i + 1)
            // поддержим и `--launch=id`
            else args.firstOrNull { it.startsWith("--launch=") }?.substringAfter('=')
        // The value after --launch goes through the same SAFE_ID check that create applies. A bad
        // or missing value gives null rather than an unchecked id.
        return raw?.trim()?.takeIf { isValidId(it) }
    }

    /**
     * Путь к себе для записи в ярлык, или null, если мы не под jpackage.
     *
     * Под jpackage-приложением системное свойство `jpackage.app-path` указывает на сам
     * исполняемый файл. На dev-запуске (`java -cp … MainKt`) его нет, и ярлык создавать
     * нечем и незачем.
     */
    fun launcherExecutable(): Path? {
        // Ярлык по определению указывает на сам лаунчер jpackage, а не на произвольный JVM.
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }

        // Фолбэк, если свойства нет: берём команду текущего процесса. Но на dev-запуске
        // `command()` указывает на JVM — и мы отказываемся от ярлыка, а не вписываем
        // в него интерпретатор вместо лаунчера.
        val cmd = ProcessHandle.current().info().command().orElse(null) ?: return null
        // The name is compared case-insensitively, so "Java.EXE" on Windows is also taken to be a
        // dev run.
        val name = Path.of(cmd).fileName.toString().lowercase()
        when (name) {
            "javaw.exe", "java.exe", "java" -> return null
        }
        return Path.of(cmd)
    }

    /** Создаёт ярлык и возвращает путь к нему. Не бросает — ошибки в `Result`. */
    fun create(instance: Instance): Result<Path> = runCatching {
        // The id ends up in command lines and a plist identifier. Only ids matching SAFE_ID (1–64
        // of [A-Za-z0-9._-]) are let through.
        require(isValidId(instance.id)) { "Странный id сборки — ярлык не создаём" }
        val exe = launcherExecutable() ?: error(
            "Ярлык делается из установленного лаунчера, а этот запущен для разработки"
        )
        when (PlatformInfo.detect().os) {
            OsType.WINDOWS -> createWindows(instance, exe)
            OsType.MACOS -> createMac(instance, exe, desktopDir())
            OsType.LINUX -> createLinux(instance, exe, desktopDir())
        }
    }

    // --- Windows --------------------------------------------------------------

    /** .lnk создаёт PowerShell через WScript.Shell; параметры передаются через окружение. */
    private fun createWindows(instance: Instance, exe: Path): Path {
        val pb = ProcessBuilder(
            "powershell.exe",
            "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-EncodedCommand", encodePowerShell(WINDOWS_SCRIPT),
        )
        val env = pb.environment()
        // All values reach the script through the environment, so a quote or $ in the instance
        // name cannot alter the script text.
        env["ALTERA_LNK_NAME"] = fileName(instance.name)
        env["ALTERA_TARGET"] = exe.toAbsolutePath().toString()
        env["ALTERA_ID"] = instance.id
        env["ALTERA_DESC"] = "Altera — ${instance.name}"
        pb.redirectErrorStream(true)

        val proc = pb.start()
        // UTF-8 явно, независимо от локали — здесь это путь к .lnk с кириллицей.
        val output = String(proc.inputStream.readBytes(), Charsets.UTF_8).trim()
        if (!proc.waitFor(30, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            error("PowerShell не ответил")
        }
        // On failure, the last non-blank output line (the PowerShell error) goes into the message.
        // An empty output falls back to the exit code.
        check(proc.exitValue() == 0) { "PowerShell: ${output.lines().lastOrNull { it.isNotBlank() } ?: "код ${proc.exitValue()}"}" }
        // Скрипт печатает путь созданного ярлыка последней строкой.
        return Path.of(output.lines().last { it.isNotBlank() })
    }

    /** `-EncodedCommand` = base64(UTF-16LE). Кириллица в скрипте не гибнет в кодировке. */
    internal fun encodePowerShell(script: String): String =
        Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))

    /**
     * В `$s.Arguments` кладётся только статичный `--launch `, а id приходит из
     * переменной окружения и склеивается через `+`, то есть заходит в `Arguments`
     * **строкой**, а не текстом команды.
     */
    internal val WINDOWS_SCRIPT = """
        ${'$'}ErrorActionPreference = 'Stop'
        [Console]::OutputEncoding = [Text.Encoding]::UTF8
        ${'$'}desk = [Environment]::GetFolderPath('Desktop')
        ${'$'}lnk = Join-Path ${'$'}desk (${'$'}env:ALTERA_LNK_NAME + '.lnk')
        ${'$'}s = (New-Object -ComObject WScript.Shell).CreateShortcut(${'$'}lnk)
        ${'$'}s.TargetPath = ${'$'}env:ALTERA_TARGET
        ${'$'}s.Arguments = '--launch ' + ${'$'}env:ALTERA_ID
        ${'$'}s.WorkingDirectory = Split-Path ${'$'}env:ALTERA_TARGET
        ${'$'}s.IconLocation = ${'$'}env:ALTERA_TARGET + ',0'
        ${'$'}s.Description = ${'$'}env:ALTERA_DESC
        ${'$'}s.Save()
        Write-Output ${'$'}lnk
    """.trimIndent()

    // --- macOS ----------------------------------------------------------------

    /**
     * macOS-«ярлык» — это маленький `.app`-каркас: внутри шелл-скрипт
     * `Contents/MacOS/launch`, который `open`-ит наш же бандл с `--args --launch <id>`.
     */
    internal fun createMac(instance: Instance, exe: Path, desktop: Path): Path {
        // exe = <bundle>.app/Contents/MacOS/AlteraLauncher → берём сам бандл.
        val bundle = macBundleOf(exe)
            ?: error("Не нашли Altera Launcher.app")

        // Another bundle with this name is treated as ours only when its Info.plist contains
        // BUNDLE_PREFIX. A missing or unreadable plist counts as foreign, so a fresh numbered name
        // is picked and the user's app is left alone.
        val app = freeTarget(desktop, fileName(instance.name), ".app") { existing ->
            val plist = existing.resolve("Contents/Info.plist")
            Files.isRegularFile(plist) && Files.readString(plist).contains(BUNDLE_PREFIX)
        }
        // The same name is reused when the bundle is ours. The old skeleton is removed first,
        // because Files.copy for the icon below would fail on an existing icon.icns.
        if (Files.isDirectory(app)) app.toFile().deleteRecursively()

        val contents = app.resolve("Contents")
        Files.createDirectories(contents.resolve("MacOS"))
        Files.createDirectories(contents.resolve("Resources"))

        // Копируем .icns нашего же лаунчера, а не тащим свой.
        val icon = Files.list(bundle.resolve("Contents/Resources")).use { list ->
            list.filter { it.name.endsWith(".icns") }.findFirst().orElse(null)
        }
        // Without a .icns in the launcher bundle, hasIcon is false and the plist omits
        // CFBundleIconFile.
        if (icon != null) Files.copy(icon, contents.resolve("Resources/icon.icns"))

        Files.writeString(contents.resolve("Info.plist"), macInfoPlist(instance.name, instance.id, icon != null))

        val command = contents.resolve("MacOS/launch")
        // Both the bundle path and the id are single-quoted by shQuote, so spaces in "Altera
        // Launcher.app" do not split the open arguments.
        Files.writeString(command, macScript(bundle, instance.id))
        Files.setPosixFilePermissions(
            command,
            PosixFilePermissions.fromString("rwxr-xr-x"),
        )
        return app
    }

    /** `…/Altera Launcher.app/Contents/MacOS/AlteraLauncher` → `…/Altera Launcher.app`. */
    internal fun macBundleOf(exe: Path): Path? {
        val s = exe.toAbsolutePath().toString()
        // The first ".app/" in the path is used. For "/A.app/Contents/MacOS/x" this gives
        // "/A.app", so an enclosing folder named like "X.app/" would be taken as the bundle.
        val end = s.indexOf(".app/")
        if (end < 0) return null
        return Path.of(s.substring(0, end + ".app".length))
    }

    internal fun macScript(bundle: Path, id: String): String = buildString {
        append("#!/bin/sh\n")
        // `--args` передаёт всё, что после, в argv лаунчера.
        append("exec /usr/bin/open -n -a ")
        append(shQuote(bundle.toString()))
        append(" --args --launch ")
        append(shQuote(id))
        append('\n')
    }

    /**
     * Name and id are XML-escaped. The id is already restricted by SAFE_ID, so only the name can
     * carry & < >.
     */
    internal fun macInfoPlist(name: String, id: String, hasIcon: Boolean): String = """
        <?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        <plist version="1.0">
        <dict>
          <key>CFBundleExecutable</key><string>launch</string>
          <key>CFBundleIdentifier</key><string>$BUNDLE_PREFIX${xml(id)}</string>
          <key>CFBundleName</key><string>${xml(name)}</string>
          <key>CFBundleDisplayName</key><string>${xml(name)}</string>
          <key>CFBundlePackageType</key><string>APPL</string>
          <key>CFBundleShortVersionString</key><string>1.0</string>
          ${if (hasIcon) "<key>CFBundleIconFile</key><string>icon</string>" else ""}
          <key>LSUIElement</key><true/>
        </dict>
        </plist>
    """.trimIndent() + "\n"

    // --- Linux ----------------------------------------------------------------

    internal fun createLinux(instance: Instance, exe: Path, desktop: Path): Path {
        // Ownership is judged by the substring "--launch <id>". A file written for id "a" also
        // contains "--launch ab"? No: it is the file for "ab" that contains "--launch a", so a
        // shortcut with a longer id can be overwritten by one with its prefix.
        val file = freeTarget(desktop, fileName(instance.name), ".desktop") { existing ->
            // Свои — по подстроке «--launch <id>» в Exec.
            Files.readString(existing).contains("--launch ${instance.id}")
        }

        // Иконка: первый .png из `<exe>/../../lib`, ссылаемся прямо на него.
        val icon = exe.parent?.parent?.resolve("lib")
            ?.takeIf { it.isDirectory() }
            ?.let { lib -> Files.list(lib).use { l -> l.filter { it.name.endsWith(".png") }.findFirst().orElse(null) } }

        Files.createDirectories(desktop)
        Files.writeString(file, desktopEntry(instance.name, exe, instance.id, icon))
        // Desktop environments refuse to launch a .desktop file that lacks the executable bit.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
        // GNOME не даёт запустить .desktop, не доверив его: помечаем метаданной, если есть gio.
        runCatching {
            ProcessBuilder("gio", "set", file.toString(), "metadata::trusted", "true")
                .redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS)
        }
        return file
    }

    internal fun desktopEntry(name: String, exe: Path, id: String, icon: Path?): String = buildString {
        appendLine("[Desktop Entry]")
        appendLine("Type=Application")
        appendLine("Version=1.0")
        // Newlines are replaced because each key must stay on one line of the entry.
        appendLine("Name=${name.replace('\n', ' ')}")
        appendLine("Comment=Играть в «${name.replace('\n', ' ')}» через Altera Launcher")
        // Only the path is quoted; the id needs no quoting, since SAFE_ID excludes spaces, quotes,
        // $ and %.
        appendLine("Exec=${execQuote(exe.toAbsolutePath().toString())} --launch $id")
        if (icon != null) appendLine("Icon=${icon.toAbsolutePath()}")
        appendLine("Terminal=false")
        appendLine("Categories=Game;")
    }

    /** Спека Desktop Entry: путь с пробелом берётся в двойные кавычки. */
    internal fun execQuote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("`", "\\`")
            .replace("$", "\\$").replace("%", "%%") + "\""

    // --- общее ----------------------------------------------------------------

    /** На Linux каталог рабочего стола спрашиваем у xdg-user-dir (он бывает локализован), иначе ~/Desktop. */
    private fun desktopDir(): Path {
        val home = Path.of(System.getProperty("user.home"))
        if (PlatformInfo.detect().os == OsType.LINUX) {
            runCatching {
                val p = ProcessBuilder("xdg-user-dir", "DESKTOP").redirectErrorStream(true).start()
                // Output is read before waitFor, as in createWindows.
                val dir = String(p.inputStream.readBytes(), Charsets.UTF_8).trim()
                p.waitFor(5, TimeUnit.SECONDS)
                // Output equal to home means no separate desktop folder is configured. That and a
                // blank result fall back to ~/Desktop.
                if (dir.isNotBlank() && dir != home.toString()) return Path.of(dir)
            }
        }
        return home.resolve("Desktop")
    }

    /** Первое свободное имя; если занято своим же — переиспользуем, чужое — новый номер. */
    internal fun freeTarget(dir: Path, base: String, ext: String, isOurs: (Path) -> Boolean): Path {
        var n = 0
        while (true) {
            // The names go "N.ext", "N (Altera).ext", "N (Altera 2).ext", "N (Altera 3).ext", and
            // so on; the number 1 is never shown.
            val name = when (n) {
                0 -> "$base$ext"
                1 -> "$base (Altera)$ext"
                else -> "$base (Altera $n)$ext"
            }
            val target = dir.resolve(name)
            if (!Files.exists(target)) return target
            // An exception inside isOurs counts as foreign, so the loop moves on rather than
            // overwriting.
            if (runCatching { isOurs(target) }.getOrDefault(false)) return target
            n++
        }
    }

    /** Одна строка, без управляющих и символов, недопустимых в имени файла на всех ОС разом. */
    internal fun fileName(name: String): String {
        val cleaned = name
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '.')
            .take(60)
        // A name that cleans down to nothing, e.g. "///", becomes "Altera".
        return cleaned.ifBlank { "Altera" }
    }

    /** POSIX-кавычки: единственное, что в них нужно экранировать — сами кавычки. */
    private fun shQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
