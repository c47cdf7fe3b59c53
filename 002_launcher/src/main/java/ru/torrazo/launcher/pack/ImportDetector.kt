/*
 * Recognizes where a modpack to import comes from (a .mrpack archive, a Prism/MultiMC instance, a
 * CurseForge instance or a .minecraft folder with versions) and turns it into ImportCandidate
 * values inside ImportDetection, only reading from disk. detect sends a regular file to the
 * archive check and a directory to detectDir, which tries that folder and up to two parents
 * through detectExact. Each format branch reads its own metadata for the Minecraft version and
 * loader and collects user-facing warnings. The .mrpack branch counts content from archive entry
 * names; the folder branches count it with countContent on the game folder. knownPlaces separately
 * scans typical per-OS locations to offer ready-made choices.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.torrazo.launcher.model.LoaderType

// Выбор формы множественного числа для русского языка. [n] берётся по модулю 100 и 10:
//   11..14 -> many (12 модов), 1 -> one, 2..4 -> few, иначе -> many.
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // The mod100 check runs first, so 11..14 take "many" even though their last digit is 1..4: 111
    // gives mod100 11, so "many"; 121 gives mod100 21 and mod10 1, so "one". Kotlin's % keeps the
    // sign, so -1 gives mod10 -1 and falls to "many".
    val mod100 = n % 100
    val mod10 = n % 10
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}

/**
 * Распознаёт источник импорта: .mrpack, папку сборки Prism/MultiMC, CurseForge, папку .minecraft TLauncher-а.
 * Ничего не пишет на диск, только читает.
 */
object ImportDetector {

    /** Папки игры, которые переносим. */
    val COPY_DIRS = listOf("mods", "config", "resourcepacks", "shaderpacks", "saves")
    /**
     * In mrpackCandidate this is matched against paths relative to the pack root, so only a
     * top-level options.txt sets hasOptions.
     */
    const val OPTIONS_FILE = "options.txt"
    private const val OPTIFINE_WARNING =
        "OptiFine не переносим: его у нас нет. Вместо него — Sodium и Iris (шейдеры), их можно поставить во вкладке модов"

    /**
     * Any Exception thrown while reading (zip, JSON, file listing) becomes NotRecognized. The
     * message falls back to the exception's simple class name when it has no message. A path that
     * is neither a regular file nor a directory counts as not found.
     */
    fun detect(path: Path): ImportDetection = try {
        when {
            Files.isRegularFile(path) -> detectFile(path)
            Files.isDirectory(path) -> detectDir(path)
            else -> ImportDetection.NotRecognized("Файл или папка не найдены")
        }
    } catch (e: Exception) {
        ImportDetection.NotRecognized("Не удалось прочитать: ${e.message ?: e.javaClass.simpleName}")
    }

    // ---- файл ----

    private fun detectFile(file: Path): ImportDetection {
        // The extension is compared case-insensitively. A name without an extension gives an empty
        // string and is rejected here.
        val ext = file.extension.lowercase()
        if (ext !in setOf("mrpack", "zip")) {
            return ImportDetection.NotRecognized(
                "Это не файл сборки. Подходит .mrpack (Modrinth) или папка сборки другого лаунчера."
            )
        }
        // zip может быть и сборкой CurseForge; проверяем наличие индекса модринтового формата
        val hasIndex = runCatching {
            // If the archive cannot be opened, getOrDefault(false) treats it as having no index,
            // so the user sees the CurseForge hint rather than the read error.
            ZipFile(file.toFile()).use { it.getEntry("modrinth.index.json") != null }
        }.getOrDefault(false)
        if (!hasIndex) {
            return ImportDetection.NotRecognized(
                "В архиве нет modrinth.index.json. Сборки CurseForge в zip не переносятся —" +
                        " откройте её в CurseForge и выберите её папку."
            )
        }
        // Mrpack.readIndex opens the archive again; its exceptions reach the catch in detect.
        return ImportDetection.Found(listOf(mrpackCandidate(file, Mrpack.readIndex(file))))
    }

    /**
     * Кандидат из уже прочитанного индекса .mrpack; содержимое считаем по files и overrides архива.
     */
    internal fun mrpackCandidate(file: Path, index: MrpackIndex): ImportCandidate {
        // Builds the candidate from an index that is already parsed plus the archive's own entry
        // list. It opens the zip itself, so the file must still be readable.
        val warnings = mutableListOf<String>()
        // This is null when the index has no minecraft dependency; it becomes an empty mcVersion
        // through orEmpty below.
        val mc = index.dependencies["minecraft"]
        val (loader, loaderVersion) = Mrpack.loaderOf(index.dependencies)

        // Each dependency key outside this set adds its own warning. Mrpack.loaderOf still
        // receives the full map.
        val known = setOf("minecraft", "fabric-loader", "quilt-loader", "forge", "neoforge")
        index.dependencies.keys.filter { it !in known }.forEach { dep ->
            warnings.add("Неизвестная зависимость сборки: $dep — пропускаем")
        }
        if (index.game != "minecraft") {
            warnings.add("Сборка не для Minecraft (${index.game})")
        }

        // The gap between all files and client files is reported as one warning: 10 files with 7
        // for the client gives "3 файла".
        val clientFiles = index.files.filter { Mrpack.isForClient(it) }
        val skipped = index.files.size - clientFiles.size
        if (skipped > 0) warnings.add("Только для сервера, не скачиваем: $skipped ${ruFiles(skipped)}")

        // содержимое считаем целиком: скачиваемые files + overrides
        val overrideNames = runCatching {
            // A second pass over the archive. A failure here yields an empty list, so the counts
            // then rely only on the index files.
            ZipFile(file.toFile()).use { zf ->
                zf.entries().iterator().asSequence()
                    .filter { !it.isDirectory }
                    .map { it.name }
                    .toList()
            }
        }.getOrDefault(emptyList())
        // Only entries under overrides/ or client-overrides/ are kept, with the prefix stripped so
        // they line up with index paths; all other entries are dropped.
        val overridden = overrideNames.mapNotNull { n ->
            when {
                n.startsWith("overrides/") -> n.removePrefix("overrides/")
                n.startsWith("client-overrides/") -> n.removePrefix("client-overrides/")
                else -> null
            }
        }
        // Backslashes in index paths are turned into '/' so that the prefix and slash-count checks
        // below work on both sources.
        val all = clientFiles.map { it.path.replace('\\', '/') } + overridden
        // Slash counts limit the depth: mods/a.jar (1 slash) counts, mods/x/a.jar does not. A
        // world is exactly saves/<name>/level.dat (2 slashes). Resource and shader packs count
        // only as files directly inside their folder, with no extension check.
        val counts = ContentCounts(
            mods = all.count { it.startsWith("mods/") && it.count { c -> c == '/' } == 1 && it.endsWith(".jar") },
            worlds = all.count { it.startsWith("saves/") && it.endsWith("/level.dat") && it.count { c -> c == '/' } == 2 },
            resourcepacks = all.count { it.startsWith("resourcepacks/") && it.count { c -> c == '/' } == 1 },
            shaderpacks = all.count { it.startsWith("shaderpacks/") && it.count { c -> c == '/' } == 1 },
            hasConfig = all.any { it.startsWith("config/") },
            hasOptions = OPTIONS_FILE in all
        )

        // The name falls back to the file name without its last extension, e.g. "Pack.mrpack"
        // gives "Pack". gameDir is null because the content lives in the archive.
        return ImportCandidate(
            kind = ImportSourceKind.MRPACK,
            name = index.name.ifBlank { file.fileName.toString().substringBeforeLast('.') },
            mcVersion = mc.orEmpty(),
            loader = loader,
            loaderVersion = loaderVersion,
            gameDir = null,
            mrpack = file,
            mrpackIndex = index,
            counts = counts,
            warnings = warnings
        )
    }

    // ---- папка ----

    private fun detectDir(dir: Path): ImportDetection {
        // вдруг подсунули версии/<v>/ или instances/<name>/.minecraft внутри
        var cur: Path? = dir.toAbsolutePath().normalize()
        // Checks the given folder, then its parent, then its grandparent, so a Prism instance's
        // .minecraft or a versions/<v> folder still resolves. The loop stops early once the
        // filesystem root's null parent is reached.
        repeat(3) {
            val d = cur ?: return@repeat
            // The return leaves detectDir itself (a non-local return from the inline lambdas), so
            // the first match wins.
            detectExact(d)?.let { return it }
            cur = d.parent
        }
        return ImportDetection.NotRecognized(
            "Не узнали эту папку. Нужна папка сборки Prism/MultiMC (там instance.cfg)," +
                    " CurseForge (minecraftinstance.json) или папка .minecraft TLauncher (там versions)."
        )
    }

    private fun detectExact(dir: Path): ImportDetection? {
        // The order decides ties. Prism markers come first, then CurseForge, then a single
        // versions/<id>/<id>.json folder, then any folder containing versions. A folder with both
        // instance.cfg and versions is therefore treated as Prism.
        when {
            Files.isRegularFile(dir.resolve("instance.cfg")) || Files.isRegularFile(dir.resolve("mmc-pack.json")) ->
                return prism(dir)
            Files.isRegularFile(dir.resolve("minecraftinstance.json")) -> return curseForge(dir)
            // For .minecraft/versions/1.20.1 holding 1.20.1.json, the root is two levels up and
            // only the id "1.20.1" is offered.
            dir.parent?.name == "versions" && Files.isRegularFile(dir.resolve("${dir.name}.json")) ->
                return tlauncher(dir.parent.parent, only = dir.name)
            Files.isDirectory(dir.resolve("versions")) -> return tlauncher(dir, only = null)
        }
        // Null makes detectDir move up one level.
        return null
    }

    // ---- Prism / MultiMC ----

    internal fun prism(dir: Path): ImportDetection {
        // readIni gives an empty map when instance.cfg is absent, which happens when only
        // mmc-pack.json triggered this branch.
        val cfg = readIni(dir.resolve("instance.cfg"))
        var mc: String? = null
        var loader = LoaderType.VANILLA
        var loaderVersion: String? = null
        val warnings = mutableListOf<String>()

        val pack = dir.resolve("mmc-pack.json")
        if (Files.isRegularFile(pack)) {
            val root = Mrpack.json.parseToJsonElement(Files.readString(pack)).jsonObject
            // If components is missing or is not an array, the loop does nothing and the loader
            // stays VANILLA.
            val components = root["components"] as? JsonArray ?: emptyList()
            for (c in components) {
                val comp = c as? JsonObject ?: continue
                val uid = comp.str("uid") ?: continue
                // version is preferred over cachedVersion. When both are missing for
                // net.minecraft, mc stays null and the instance.cfg fallback applies.
                val ver = comp.str("version") ?: comp.str("cachedVersion")
                when {
                    uid == "net.minecraft" -> mc = ver
                    // When several loader components are present, the last one in the array wins,
                    // because each branch overwrites loader and loaderVersion.
                    uid == "net.fabricmc.fabric-loader" -> { loader = LoaderType.FABRIC; loaderVersion = ver }
                    uid == "org.quiltmc.quilt-loader" -> { loader = LoaderType.QUILT; loaderVersion = ver }
                    uid == "net.neoforged" -> { loader = LoaderType.NEOFORGE; loaderVersion = ver }
                    uid == "net.minecraftforge" -> { loader = LoaderType.FORGE; loaderVersion = ver }
                    // служебные компоненты — о них не предупреждаем
                    uid == "org.lwjgl3" || uid == "org.lwjgl" || uid == "net.minecraft.launchwrapper" ||
                            uid == "net.fabricmc.intermediary" -> {}
                    else -> {
                        // The warning title uses cachedName, or the uid if there is none. Any uid
                        // containing "optifine" (case-insensitive) gets the shared OptiFine
                        // warning instead.
                        val title = comp.str("cachedName") ?: uid
                        warnings.add(
                            if (uid.contains("optifine", true))
                                OPTIFINE_WARNING
                            else
                                "Компонент «$title» не переносим — у лаунчера его нет"
                        )
                    }
                }
            }
        }
        // IntendedVersion is used only when no net.minecraft component supplied a version.
        if (mc == null) mc = cfg["IntendedVersion"]
        if (mc.isNullOrBlank()) {
            return ImportDetection.NotRecognized("Сборка Prism без версии Minecraft: нет mmc-pack.json и IntendedVersion в instance.cfg")
        }

        // .minecraft is preferred over minecraft. If neither folder exists, there is nothing to
        // count or copy, so the instance is rejected.
        val gameDir = listOf(".minecraft", "minecraft").map { dir.resolve(it) }.firstOrNull { Files.isDirectory(it) }
            ?: return ImportDetection.NotRecognized("В сборке Prism нет папки .minecraft — сборку ни разу не запускали?")

        val counts = countContent(gameDir)
        return ImportDetection.Found(
            listOf(
                ImportCandidate(
                    kind = ImportSourceKind.PRISM,
                    name = cfg["name"]?.takeIf { it.isNotBlank() } ?: dir.name,
                    mcVersion = mc,
                    loader = loader,
                    loaderVersion = loaderVersion,
                    gameDir = gameDir,
                    counts = counts,
                    warnings = warnings
                )
            )
        )
    }

    // ---- CurseForge ----

    internal fun curseForge(dir: Path): ImportDetection {
        // A missing file or malformed JSON propagates to the catch in detect.
        val root = Mrpack.json.parseToJsonElement(Files.readString(dir.resolve("minecraftinstance.json"))).jsonObject
        val warnings = mutableListOf<String>()

        val base = root.obj("baseModLoader")
        // gameVersion is tried first, then baseModLoader.minecraftVersion.
        val mc = root.str("gameVersion") ?: base?.str("minecraftVersion")
            ?: return ImportDetection.NotRecognized("В minecraftinstance.json нет версии Minecraft")

        var loader = LoaderType.VANILLA
        var loaderVersion: String? = null
        val fullName = base?.str("name") // "forge-47.2.0", "fabric-0.15.11-1.20.1"
        if (fullName != null) {
            // Worked example: "fabric-0.15.11-1.20.1" with mc "1.20.1" gives prefix "fabric", rest
            // "0.15.11-1.20.1" and ver "0.15.11". For "forge-47.2.0", rest stays "47.2.0". A name
            // without '-' gives an empty rest, so ver is null.
            val lower = fullName.substringBefore('-').lowercase()
            val rest = fullName.substringAfter('-', "")
            // суффикс -<mc> отрезаем
            val ver = rest.removeSuffix("-$mc").takeIf { it.isNotBlank() }
            // An unknown prefix leaves the loader VANILLA and adds a warning; loaderVersion then
            // stays null.
            when (lower) {
                "fabric" -> loader = LoaderType.FABRIC
                "quilt" -> loader = LoaderType.QUILT
                "forge" -> loader = LoaderType.FORGE
                "neoforge" -> loader = LoaderType.NEOFORGE
                else -> warnings.add("Загрузчик «$fullName» не узнали — сборка будет без загрузчика")
            }
            // Forge versions pass through VersionJsonInfo.forgeVersionPart; other loaders keep the
            // parsed version as it is.
            if (loader != LoaderType.VANILLA) loaderVersion =
                ver?.let { if (loader == LoaderType.FORGE) VersionJsonInfo.forgeVersionPart(it) else it }
        }

        // The instance folder itself is the game folder for CurseForge.
        return ImportDetection.Found(
            listOf(
                ImportCandidate(
                    kind = ImportSourceKind.CURSEFORGE,
                    name = root.str("name") ?: dir.name,
                    mcVersion = mc,
                    loader = loader,
                    loaderVersion = loaderVersion,
                    gameDir = dir,
                    counts = countContent(dir),
                    warnings = warnings
                )
            )
        )
    }

    // ---- TLauncher ----

    internal fun tlauncher(root: Path, only: String?): ImportDetection {
        val versionsDir = root.resolve("versions")
        // With only set, that id is used without listing the folder. Otherwise the ids are the
        // subfolders of versions that hold <name>/<name>.json.
        val ids = if (only != null) listOf(only)
        else Files.list(versionsDir).use { s ->
            s.filter { Files.isDirectory(it) && Files.isRegularFile(it.resolve("${it.name}.json")) }
                .map { it.name }.toList()
        }
        // Either profile file name adds the "TLauncher " prefix to every candidate name.
        val profiled = Files.exists(root.resolve("TlauncherProfiles.json")) ||
                Files.exists(root.resolve("tlauncher_profiles.json"))

        // Each id becomes a candidate paired with its json's modification time. Ids whose json
        // fails to parse or lacks mcVersion are dropped silently.
        val candidates = ids.mapNotNull { id ->
            val json = versionsDir.resolve(id).resolve("$id.json")
            val info = runCatching { VersionJsonInfo.parse(Files.readString(json)) }.getOrNull()
                ?: return@mapNotNull null
            val mc = info.mcVersion ?: return@mapNotNull null
            val warnings = mutableListOf<String>()
            if (info.optifine) {
                warnings.add(OPTIFINE_WARNING)
            }
            info.unknownLoader?.let { warnings.add("$it не переносим — у лаунчера его нет, сборка будет без загрузчика") }
            // игровая папка: либо своя в versions/<v>/, либо общая .minecraft
            val own = versionsDir.resolve(id)
            // The version's own folder is used when it holds any of COPY_DIRS; otherwise the
            // shared root is used.
            val gameDir = if (COPY_DIRS.any { Files.isDirectory(own.resolve(it)) }) own else root
            // For example, profiled with Fabric on 1.20.1 gives "TLauncher <Fabric displayName>
            // 1.20.1"; vanilla without profiles gives just "1.20.1".
            val name = (if (profiled) "TLauncher " else "") + if (info.loader != LoaderType.VANILLA)
                "${info.loader.displayName} $mc" else mc
            // Files.getLastModifiedTime can throw; that reaches the catch in detect and discards
            // every candidate.
            ImportCandidate(
                kind = ImportSourceKind.TLAUNCHER,
                name = name,
                mcVersion = mc,
                loader = info.loader,
                loaderVersion = info.loaderVersion,
                gameDir = gameDir,
                versionId = id,
                counts = countContent(gameDir),
                warnings = warnings
            ) to Files.getLastModifiedTime(json).toMillis()
        }

        // This is reached when versions has no usable ids or every id was dropped above.
        if (candidates.isEmpty()) {
            return ImportDetection.NotRecognized(
                "В папке versions нет ни одной версии, которую мы понимаем." +
                        " Запустите нужную версию в TLauncher хотя бы раз."
            )
        }
        // свежие наверх; при равенстве — по имени
        val sorted = candidates.sortedWith(
            compareByDescending<Pair<ImportCandidate, Long>> { it.second }
                .thenByDescending { it.first.name }
        ).map { it.first }
        // The name tie-break is also descending, so equal times list "B" before "A".
        return ImportDetection.Found(sorted)
    }

    // ---- типовые места на этом компьютере ----

    fun knownPlaces(): List<Pair<String, Path>> {
        // Returns labelled folders to offer the user; nothing here is validated beyond the marker
        // files checked below.
        val home = Path.of(System.getProperty("user.home"))
        val os = System.getProperty("os.name", "").lowercase()
        // APPDATA is read on every OS but only used in the Windows branch.
        val appData = System.getenv("APPDATA")?.let { Path.of(it) }
            ?: home.resolve("AppData/Roaming")
        val dotMinecraft: Path
        val prismRoots: List<Path>
        val curseRoots: List<Path>
        // The branches are tried in order, and the first substring match on the lowercased os.name
        // picks the layout.
        when {
            "win" in os -> {
                dotMinecraft = appData.resolve(".minecraft")
                prismRoots = listOf(appData.resolve("PrismLauncher/instances"), appData.resolve("MultiMC/instances"))
                curseRoots = listOf(home.resolve("curseforge/minecraft/Instances"))
            }
            "mac" in os || "darwin" in os -> {
                dotMinecraft = home.resolve("Library/Application Support/minecraft")
                prismRoots = listOf(home.resolve("Library/Application Support/PrismLauncher/instances"))
                curseRoots = listOf(home.resolve("Documents/curseforge/minecraft/Instances"),
                    home.resolve("curseforge/minecraft/Instances"))
            }
            else -> {
                dotMinecraft = home.resolve(".minecraft")
                prismRoots = listOf(
                    home.resolve(".local/share/PrismLauncher/instances"),
                    home.resolve(".var/app/org.prismlauncher.PrismLauncher/data/PrismLauncher/instances"),
                    home.resolve(".local/share/multimc/instances")
                )
                curseRoots = listOf(home.resolve("curseforge/minecraft/Instances"))
            }
        }
        val out = mutableListOf<Pair<String, Path>>()
        // .minecraft is offered only if versions holds at least one <v>/<v>.json. A listing error
        // leaves it out.
        if (Files.isDirectory(dotMinecraft.resolve("versions")) &&
            runCatching { Files.list(dotMinecraft.resolve("versions")).use { it.anyMatch { v -> Files.isRegularFile(v.resolve(v.name + ".json")) } } }
                .getOrDefault(false)
        ) out.add("TLauncher / .minecraft" to dotMinecraft)

        // Only instance.cfg is checked, so an instance with just mmc-pack.json is not offered. The
        // label uses the cfg name, or else the folder name.
        for (root in prismRoots) subdirs(root).filter { Files.isRegularFile(it.resolve("instance.cfg")) }
            .forEach { out.add("Prism: ${readIni(it.resolve("instance.cfg"))["name"] ?: it.name}" to it) }
        for (root in curseRoots) subdirs(root).filter { Files.isRegularFile(it.resolve("minecraftinstance.json")) }
            .forEach { out.add("CurseForge: ${it.name}" to it) }
        // Capped at 12 in insertion order (.minecraft, then the Prism roots, then CurseForge), so
        // later roots may be cut.
        return out.take(12)
    }

    /**
     * Subfolders are sorted in Path order. A missing folder or a listing error gives an empty
     * list.
     */
    private fun subdirs(dir: Path): List<Path> =
        if (!Files.isDirectory(dir)) emptyList()
        else runCatching { Files.list(dir).use { it.filter { p -> Files.isDirectory(p) }.sorted().toList() } }
            .getOrDefault(emptyList())

    // ---- содержимое ----

    fun countContent(gameDir: Path) = ContentCounts(
        mods = listFiles(gameDir.resolve("mods")).count { Files.isRegularFile(it) && it.name.endsWith(".jar", true) },
        worlds = listFiles(gameDir.resolve("saves")).count { Files.isRegularFile(it.resolve("level.dat")) },
        resourcepacks = listFiles(gameDir.resolve("resourcepacks")).count { !it.name.startsWith(".") },
        shaderpacks = listFiles(gameDir.resolve("shaderpacks")).count { !it.name.startsWith(".") && !it.name.endsWith(".txt") },
        hasConfig = Files.isDirectory(gameDir.resolve("config")),
        hasOptions = Files.isRegularFile(gameDir.resolve("options.txt"))
    )

    /**
     * Only a missing folder yields an empty list; other listing errors propagate to the caller.
     */
    private fun listFiles(dir: Path): List<Path> =
        if (!Files.isDirectory(dir)) emptyList() else Files.list(dir).use { it.toList() }

    /**
     * Parses simple key=value lines, split at the first '=': "a = b=c" gives "a" to "b=c".
     */
    internal fun readIni(file: Path): Map<String, String> {
        if (!Files.isRegularFile(file)) return emptyMap()
        // Section headers are skipped, so keys from all sections merge, and toMap keeps the last
        // duplicate.
        return Files.readAllLines(file).mapNotNull { line ->
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("[") || t.startsWith("#") || t.startsWith(";")) null
            else if ('=' !in t) null
            else t.substringBefore('=').trim() to t.substringAfter('=').trim()
        }.toMap()
    }

    /**
     * Examples: 1 "файл", 3 "файла", 11 "файлов".
     */
    private fun ruFiles(n: Int) = ruPlural(n, "файл", "файла", "файлов")
}
