/*
 * Wraps an instance page in a drag-and-drop target that sorts dropped files with
 * ContentDrop.classify and shows what happened. While files hover, the target sets a hint overlay.
 * On drop, files whose kind has a folder go to placeItems, unknown zips wait for a dialog that
 * asks their kind, and rejected files only produce a notice. placeItems runs reportContentDrops on
 * the IO dispatcher, turns the per-file results into one notice, and calls the latest onImported
 * if any copy succeeded. acceptsDrag decides which drags start a session at all, and dropHint,
 * placedNotice and skippedNotice build the text the user sees.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.URI
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.mod.ContentDrop
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * Drop-to-assign: `.jar` becomes a mod, an unrecognised archive asks which
 * folder, `.mrpack` is refused. While the cursor hovers the instance page shows a hint;
 * a notice at the bottom reports the outcome.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ContentDropArea(instance: Instance, onImported: () -> Unit, content: @Composable () -> Unit) {
    // Placement coroutines run in this composition-bound scope, so leaving composition cancels any
    // copy still in flight.
    val scope = rememberCoroutineScope()
    // Non-null only while a drag hovers, and its value is the overlay text.
    var hint by remember { mutableStateOf<String?>(null) }
    // A non-empty list opens the kind dialog; every button and a dismissal reset it to empty.
    var askZips by remember { mutableStateOf<List<Path>>(emptyList()) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Hide the notice after five seconds.
    LaunchedEffect(notice) {
        // Keyed on notice, so a new message cancels the running countdown and gets its own five
        // seconds.
        if (notice != null) {
            delay(5000)
            notice = null
        }
    }

    // The target object below is remembered once, so it reads the instance and callback through
    // these State holders to get the latest values rather than those of the first composition.
    val current = rememberUpdatedState(instance)
    val currentOnImported = rememberUpdatedState(onImported)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                // files() yields null for unreadable data, and dropHint turns null into a generic
                // prompt instead of failing.
                val kinds = event.files()?.map(ContentDrop::classify)
                hint = dropHint(kinds)
            }

            override fun onExited(event: DragAndDropEvent) { hint = null }

            override fun onEnded(event: DragAndDropEvent) { hint = null }

            /**
             * Example: a.jar whose kind has a folder, b.zip classified UNKNOWN_ZIP and c.mrpack
             * give places=[a], ambiguous=[b], rejected=[c]; a is copied, the dialog asks about b,
             * c gets no notice, and true is returned.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                hint = null
                val paths = event.files() ?: return false
                val classified = paths.map { it to ContentDrop.classify(it) }
                val places = classified.filter { it.second.folder != null }
                val ambiguous = classified
                    .filter { it.second == ContentDrop.Kind.UNKNOWN_ZIP }
                    .map { it.first }
                val rejected = classified.filter {
                    it.second == ContentDrop.Kind.MRPACK || it.second == ContentDrop.Kind.UNSUPPORTED
                }
                // With nothing to place and nothing to ask about, the notice explains the refusal
                // and false reports the drop as not consumed.
                if (places.isEmpty() && ambiguous.isEmpty()) {
                    notice = skippedNotice(rejected)
                    return false
                }
                // Rejected files are reported only when nothing is being placed; otherwise the
                // placement notice fills the single notice slot later.
                if (places.isNotEmpty()) placeItems(scope, current, noticeState = { notice = it }, currentOnImported, places)
                else if (rejected.isNotEmpty()) notice = skippedNotice(rejected)
                if (ambiguous.isNotEmpty()) askZips = ambiguous
                return true
            }
        }
    }

    // Children draw in order, so the hint overlay and the notice sit on top of the page content.
    Box(
        Modifier
            .fillMaxSize()
            // Only file drops that can be placed start a drag session.
            .dragAndDropTarget(
                shouldStartDragAndDrop = { event -> acceptsDrag(event) },
                target = target,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        hint?.let { text ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(glassGap)
                    .glass(GlassLevel.CARD),
                contentAlignment = Alignment.Center,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.FileDownload,
                        contentDescription = null,
                        tint = AlteraColors.primaryLight,
                        modifier = Modifier.size(44.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text,
                        color = AlteraColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        notice?.let { text ->
            Text(
                text,
                color = AlteraColors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp)
                    .widthIn(max = 560.dp)
                    .glass(GlassLevel.CARD, shape = AlteraShapes.control)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }

    if (askZips.isNotEmpty()) {
        // Captures the list so the button lambdas keep these paths after askZips is cleared.
        val zips = askZips
        AlertDialog(
            onDismissRequest = { askZips = emptyList() },
            title = {},
            text = {
                Text(
                    if (zips.size == 1) "«${zips.single().fileName}» — это ресурс-пак или шейдер?"
                    else "Архивов: ${zips.size}. Это ресурс-паки или шейдеры?",
                    color = AlteraColors.textSecondary,
                )
            },
            confirmButton = {
                Row {
                    // Clearing askZips first closes the dialog at once; every queued zip gets the
                    // same chosen kind.
                    TextButton(onClick = {
                        askZips = emptyList()
                        placeItems(scope, current, { notice = it }, currentOnImported, zips.map { it to ContentDrop.Kind.RESOURCE_PACK })
                    }) { Text("Ресурс-пак") }
                    TextButton(onClick = {
                        askZips = emptyList()
                        placeItems(scope, current, { notice = it }, currentOnImported, zips.map { it to ContentDrop.Kind.SHADER_PACK })
                    }) { Text("Шейдер") }
                }
            },
            dismissButton = {
                TextButton(onClick = { askZips = emptyList() }) { Text("Отмена") }
            },
            shape = AlteraShapes.card,
            containerColor = Color.Transparent,
            modifier = Modifier.glass(GlassLevel.CARD, shape = AlteraShapes.card),
        )
    }
}

/**
 * Non-file data, a read failure or a URI that Path.of cannot convert all collapse into null
 * through runCatching.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun DragAndDropEvent.files(): List<Path>? =
    runCatching { (dragData() as? DragData.FilesList)?.readFiles()?.map { Path.of(URI(it)) } }.getOrNull()

/** Hint shown while files hover. `null` = the dragged files could not be read. */
internal fun dropHint(kinds: List<ContentDrop.Kind>?): String = when {
    // Example: [MOD, MRPACK] leaves [MOD], so the mods hint shows; [MOD, RESOURCE_PACK] has two
    // distinct usable kinds, so the sort-into-folders hint shows; [MRPACK] or an empty list hits
    // the second branch.
    kinds == null -> "Отпустите — положим в сборку"
    kinds.none { it != ContentDrop.Kind.MRPACK && it != ContentDrop.Kind.UNSUPPORTED } ->
        "Сюда подходят моды .jar и архивы .zip"
    kinds.filter { it != ContentDrop.Kind.MRPACK && it != ContentDrop.Kind.UNSUPPORTED }
        .toSet().size > 1 -> "Отпустите — разложим по папкам"
    else -> when (kinds.first { it != ContentDrop.Kind.MRPACK && it != ContentDrop.Kind.UNSUPPORTED }) {
        ContentDrop.Kind.MOD -> "Отпустите — положим в моды"
        ContentDrop.Kind.RESOURCE_PACK -> "Отпустите — положим в ресурс-паки"
        ContentDrop.Kind.SHADER_PACK -> "Отпустите — положим в шейдеры"
        else -> "Отпустите — спросим, куда положить архив"
    }
}

/**
 * Builds the notice from reportContentDrops triples of source path, kind and copy result.
 */
private fun placedNotice(report: List<Triple<Path, ContentDrop.Kind, Result<Path>>>): String {
    val failed = report.filter { it.third.isFailure }
    val ok = report.filter { it.third.isSuccess }
    // Failures take precedence, and only the first failure's message is shown. Example: three
    // items with one failure give "Добавили 2, не вышло: <message>".
    if (failed.isNotEmpty()) {
        val ex = failed.first().third.exceptionOrNull()
        val why = ex?.message ?: "не скопировался"
        return if (ok.isEmpty()) "Не добавили: $why" else "Добавили ${ok.size}, не вышло: $why"
    }
    // A single success names the file and its folder; for shaders and resource packs the text also
    // says where to turn them on, and the else branch covers RESOURCE_PACK and any other kind.
    if (ok.size == 1) {
        val (file, kind, _) = ok.single()
        return when (kind) {
            ContentDrop.Kind.MOD -> "«${file.fileName}» — в модах"
            ContentDrop.Kind.SHADER_PACK -> "«${file.fileName}» — в шейдерах. Включить: Настройки → Шейдеры"
            else -> "«${file.fileName}» — в ресурс-паках. Включить: Настройки → Пакеты ресурсов"
        }
    }
    // Also reached for an empty report, which gives a count of 0.
    return "Добавили файлов: ${ok.size}"
}

private fun skippedNotice(rejected: List<Pair<Path, ContentDrop.Kind>>): String =
    when {
        // If any dropped file is .mrpack, its message wins over the generic one, even in a mixed
        // drop.
        rejected.any { it.second == ContentDrop.Kind.MRPACK } -> "Сборку .mrpack сюда не положить — это целая сборка, а не мод"
        else -> "Сюда подходят моды .jar и архивы .zip"
    }

/**
 * Data that is not a file list is refused, and so are drops the app cannot place
 * anyway (`.mrpack`-only).
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun acceptsDrag(event: DragAndDropEvent): Boolean {
    // An exception while reading the drag data counts as a refusal.
    val data = runCatching { event.dragData() }.getOrNull()
    if (data !is DragData.FilesList) return false
    val kinds = event.files()?.map(ContentDrop::classify)
    // Unreadable file lists are still accepted so onDrop can decide; an empty list or one made
    // only of MRPACK is refused, while UNSUPPORTED-only drops pass and get a notice on drop.
    return kinds == null || kinds.any { it != ContentDrop.Kind.MRPACK }
}

private fun placeItems(
    scope: CoroutineScope,
    current: State<Instance>,
    noticeState: (String?) -> Unit,
    currentOnImported: State<() -> Unit>,
    items: List<Pair<Path, ContentDrop.Kind>>,
) {
    scope.launch {
        // The copy runs off the main thread; the notice and the callback then run back on the
        // scope's dispatcher.
        val report = withContext(Dispatchers.IO) { reportContentDrops(items, current) }
        noticeState(placedNotice(report))
        // The callback is read through .value at completion time, so the onImported passed most
        // recently is the one invoked, and only when at least one file was copied.
        if (report.any { it.third.isSuccess }) currentOnImported.value()
    }
}
