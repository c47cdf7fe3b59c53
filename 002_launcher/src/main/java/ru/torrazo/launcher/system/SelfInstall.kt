package ru.torrazo.launcher.system

object SelfInstall {

    /** Если запущены с DMG — копирует .app в /Applications и перезапускает оттуда */
    fun relocateFromDmgIfNeeded(): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        if (!os.contains("mac") && !os.contains("darwin")) return false

        // An empty fallback fails the /Volumes/ check below, so an unknown command path means no
        // relocation.
        val selfPath = ProcessHandle.current().info().command().orElse("")

        // Запущены напрямую из смонтированного образа в /Volumes/...
        val isFromDmg = selfPath.startsWith("/Volumes/")
                && selfPath.contains(".app/")

        if (!isFromDmg) return false

        // Cuts at the first ".app", so the bundle root is taken even for executables nested
        // deeper, e.g. /Volumes/X/Foo.app/Contents/MacOS/foo gives /Volumes/X/Foo.app.
        val appSource = selfPath.substringBefore(".app") + ".app"
        val appName   = appSource.substringAfterLast('/')
        val appDest   = "/Applications/$appName"

        return try {
            // Пути передаются позиционными аргументами ($1 — источник, $2 — назначение),
            // чтобы оболочка не разбирала их содержимое.
            val script = """
                rm -rf "$2" 2>/dev/null
                ditto "$1" "$2" || exit 1
                xattr -dr com.apple.quarantine "$2" 2>/dev/null
                open "$2"
            """.trimIndent() + "\n"

            // The trailing "sh" fills $0, so appSource and appDest land in $1 and $2.
            ProcessBuilder("/bin/sh", "-c", script, "sh", appSource, appDest)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // True only means the script was started; the copy runs after return and its outcome
            // is never seen here.
            true
        } catch (e: Exception) {
            System.err.println("[self-install] relocate failed: ${e.message}")
            false
        }
    }
}
