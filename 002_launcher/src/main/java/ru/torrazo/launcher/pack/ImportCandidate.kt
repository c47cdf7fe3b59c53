package ru.torrazo.launcher.pack

import java.nio.file.Path
import ru.torrazo.launcher.model.LoaderType

/** Что удалось распознать в папке или файле. */
data class ImportCandidate(
    val kind: ImportSourceKind,
    val name: String,
    val mcVersion: String,
    val loader: LoaderType,
    val loaderVersion: String?,
    /** Папка с содержимым. */
    val gameDir: Path?,
    /** Файл источника. */
    val mrpack: Path? = null,
    /** Уже разобранный манифест (для mrpack). */
    val mrpackIndex: MrpackIndex? = null,
    val versionId: String? = null,
    val counts: ContentCounts = ContentCounts(),
    val warnings: List<String> = emptyList(),
)
