/*
 * Builds the screenshots screen: a grid header with a shot count, a refresh button and instance
 * filter chips, cards with lazily loaded thumbnails, an empty-state card, and a full-size viewer
 * with copy, reveal and delete actions. A card first asks ThumbMemory for its thumbnail; on a miss
 * it builds one through ScreenshotLibrary on a two-task IO dispatcher and stores it back. The
 * viewer finds the previous and next shots from the shot's position in the list it is given. It
 * reports navigation, closing and deletion through callbacks, so the caller decides which shot is
 * shown and owns the list. Per-shot viewer state (loaded image, status text, delete confirmation)
 * is keyed on the shot, so it resets when another shot is selected. The status text and the delete
 * confirmation clear themselves after a delay.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary
import androidx.compose.ui.graphics.toComposeImageBitmap
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.theme.AlteraColors
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Desktop
import ru.torrazo.launcher.ui.glass.GlassButton
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.sectionTitleStyle
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.text.font.FontWeight

// Screenshot thumbnail and full view sizes.
private const val THUMB_W = 480
/**
 * 480 by 270 is a 16:9 ratio, the same ratio as the card's thumbnail box, which crops with
 * ContentScale.Crop.
 */
private const val THUMB_H = 270
/**
 * 2560 by 1440 is also 16:9; these are internal, so other files in the module can use them.
 */
internal const val VIEW_W = 2560
internal const val VIEW_H = 1440

/**
 * DateTimeFormatter is immutable, so this single instance serves every call from any thread;
 * "MMMM" with the Russian locale writes the month as a word.
 */
private val dateFormat = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))

// Thumbnail work runs on IO, at most two tasks at a time.
private val thumbDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)

/**
 * Converts epoch milliseconds in the system default time zone; for example, 0 ms on a UTC+3
 * machine becomes "1 января, 03:00".
 */
internal fun formatDate(ms: Long): String = dateFormat.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

// 1 снимок, 2 снимка, 5 снимков; 11..14 всегда «many».
private fun plural(n: Int, one: String, few: String, many: String): String {
    val mod100 = n % 100
    val mod10 = n % 10
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}

// Превью из памяти, иначе из дискового кэша; null, пока не готово или не читается.
@Composable
private fun rememberThumbnail(shot: Screenshot): ImageBitmap? {
    // The state is remembered per key, so a shot with another key starts again from the memory
    // lookup instead of keeping the old bitmap.
    val key = ThumbMemory.key(shot)
    var thumb by remember(key) { mutableStateOf(ThumbMemory.get(key)) }
    // Runs only on a memory miss and is cancelled when the card leaves composition or the key
    // changes. A null result is neither stored nor retried under the same key, so the card keeps
    // its empty placeholder box.
    LaunchedEffect(key) {
        if (thumb == null) thumb = withContext(thumbDispatcher) {
            ScreenshotLibrary.thumbnail(shot, THUMB_W, THUMB_H)?.toComposeImageBitmap()?.also { ThumbMemory.put(key, it) }
        }
    }
    return thumb
}

/**
 * Selection only changes the label's colour and weight; the chip itself does not change selection,
 * it only calls onClick.
 */
@Composable
internal fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) =
    GlassSurface(level = GlassLevel.CONTROL, shape = AlteraShapes.pill, onClick = onClick,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) { FilterChipContent(label, selected) }

/**
 * The caller's modifier comes before size, so the 8 dp padding the viewer passes sits outside the
 * 40 dp control.
 */
@Composable
private fun ArrowButton(icon: ImageVector, description: String, modifier: Modifier, onClick: () -> Unit) =
    GlassSurface(modifier.size(40.dp), level = GlassLevel.CONTROL, onClick = onClick) { ArrowButtonContent(icon, description) }

@Composable
internal fun ShotCard(
    shot: Screenshot,
    showInstance: Boolean,
    onClick: () -> Unit,
) {
    // Composing the card is what starts the thumbnail lookup, so in a lazy grid only cards that
    // are composed load thumbnails.
    val thumb = rememberThumbnail(shot)
    GlassSurface(modifier = Modifier.fillMaxWidth(), level = GlassLevel.CARD, onClick = onClick) {
        shotCardContent(thumb, shot, showInstance)
    }
}

@Composable
internal fun EmptyState() {
    // Has no click handler and no inputs; it shows a fixed prompt.
    GlassSurface(modifier = Modifier.fillMaxWidth(), level = GlassLevel.CARD, contentPadding = PaddingValues(28.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Скриншоты не найдены",
                style = MaterialTheme.typography.titleSmall,
                color = AlteraColors.TextHigh,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Сделайте скриншот в игре с Altera HUD или во время захвата — он появится здесь",
                style = MaterialTheme.typography.bodySmall,
                color = AlteraColors.TextMid,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * With tint left Unspecified, the icon and label take the content colour GlassButton provides,
 * which can differ between primary and plain buttons.
 */
@Composable
private fun ActionButton(
    label: String,
    icon: ImageVector,
    primary: Boolean = false,
    tint: Color = Color.Unspecified,
    onClick: () -> Unit,
) = GlassButton(
    onClick = onClick,
    modifier = Modifier,
    primary = primary,
    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
) {
    val effectiveTint = if (tint != Color.Unspecified) tint else LocalContentColor.current
    Icon(icon, null, tint = effectiveTint, modifier = Modifier.size(16.dp))
    Text(label, color = effectiveTint, fontSize = 13.sp, lineHeight = 13.sp, maxLines = 1)
}

/** Полноэкранный просмотр одного скриншота + копирование/открыть/удалить. */
@Composable
internal fun ScreenshotViewer(
    shot: Screenshot,
    list: List<Screenshot>,
    onSelect: (Screenshot) -> Unit,
    onClose: () -> Unit,
    onDeleted: (Screenshot) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // If shot is not in list, index is -1, so prev is null, next is the list's first item and the
    // counter reads "0 из N".
    val index = list.indexOf(shot)
    val prev = list.getOrNull(index - 1)
    val next = list.getOrNull(index + 1)
    // Computed once per viewer; runCatching turns any exception from the Desktop checks into
    // false, and then the delete button is not shown at all.
    val canTrash = remember { runCatching { Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH) }.getOrDefault(false) }

    // These four states are keyed on shot, so moving to another shot clears the image, the failure
    // flag, the status text and an armed delete.
    var image by remember(shot) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(shot) { mutableStateOf(false) }
    var status by remember(shot) { mutableStateOf<String?>(null) }
    var confirmingDelete by remember(shot) { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    LaunchedEffect(shot) {
        // Decoding runs on IO and is cancelled if the shot changes first; a null result sets
        // failed, so the error text replaces the blank box.
        val img = withContext(Dispatchers.IO) { loadScreenshotImage(shot) }
        image = img; failed = img == null
    }
    // Setting a different message restarts the 2.5 s timer; setting the same text again does not
    // change the key, so the old timer keeps running.
    LaunchedEffect(status) { if (status != null) { delay(2500); status = null } }
    // An armed delete disarms itself after 3 s, so a second click only deletes if it comes within
    // that window.
    LaunchedEffect(confirmingDelete) { if (confirmingDelete) { delay(3000); confirmingDelete = false } }
    // Asks for focus once, so the arrow and Escape keys work without a click first; runCatching
    // absorbs a failed focus request.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    Key.Escape -> { onClose(); true }
                    // Returns true only when a neighbour exists, so at either end of the list the
                    // key event stays unconsumed.
                    Key.DirectionLeft -> { prev?.let(onSelect); prev != null }
                    Key.DirectionRight -> { next?.let(onSelect); next != null }
                    else -> false
                }
            }
            .padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Row(Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionButton("Все скриншоты", Icons.AutoMirrored.Filled.ArrowBack, onClick = onClose)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(formatDate(shot.modifiedAt), maxLines = 1, style = sectionTitleStyle)
                Text("${shot.instanceName} · ${shot.path.fileName}", color = AlteraColors.textMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Shows a 1-based position, for example "3 из 12", and only when there is more than
            // one shot.
            if (list.size > 1) Text("${index + 1} из ${list.size}", color = AlteraColors.textMuted, fontSize = 13.sp)
        }

        GlassSurface(Modifier.fillMaxWidth().weight(1f), GlassLevel.CARD, contentPadding = PaddingValues(10.dp)) {
            ScreenshotViewerContent(
                shot = shot, prev = prev, next = next,
                image = image, failed = failed, onSelect = onSelect,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionButton("Копировать", Icons.Filled.ContentCopy, primary = true) {
                // Runs in the viewer's composition scope; copyScreenshot reports its result text
                // through the lambda into status.
                scope.launch { copyScreenshot(shot) { status = it } }
            }
            ActionButton("Открыть папку", Icons.Filled.FolderOpen) {
                // Revealing the file runs on IO so it does not block the UI thread.
                scope.launch(Dispatchers.IO) { revealScreenshot(shot) }
            }
            if (canTrash) {
                ActionButton(
                    label = if (confirmingDelete) "Точно в корзину?" else "Удалить",
                    icon = Icons.Filled.Delete,
                    tint = if (confirmingDelete) AlteraColors.error else AlteraColors.textSecondary,
                ) {
                    // The first click only arms the prompt and the red tint; a second click within
                    // 3 s passes setters for both states to confirmDeleteScreenshot so it can
                    // disarm or report.
                    if (!confirmingDelete) confirmingDelete = true
                    else scope.launch { confirmDeleteScreenshot(shot, onDeleted, { confirmingDelete = it }, { status = it }) }
                }
            }
            // The weighted spacer pushes the status text to the right edge of the action row.
            Spacer(Modifier.weight(1f))
            status?.let { Text(it, color = AlteraColors.textSecondary, fontSize = 13.sp, maxLines = 1) }
        }
    }
}

// Grid item with the title, the status line, the refresh button and the filter chips.
internal fun androidx.compose.foundation.lazy.grid.LazyGridScope.screenshotsItem(
    instances: List<Pair<String, String>>,
    all: List<Screenshot>?,
    reloadTick: MutableState<Int>,
    active: String?,
    filter: MutableState<String?>,
) {
    // A span of maxLineSpan makes the header take the full row, whatever the grid's column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column(
            Modifier.enterRise(1).padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Скриншоты", style = screenTitleStyle)
                    // A null list means the search is still running. For a list of 3 the subtitle
                    // reads "3 снимка · F2 в игре — новый появится здесь".
                    val subtitle = when {
                        all == null -> "Ищу снимки…"
                        all.isEmpty() -> "Снимки из всех сборок"
                        else -> {
                            val n = all.size
                            "$n ${
                                plural(n, "снимок", "снимка", "снимков")
                            } · F2 в игре — новый появится здесь"
                        }
                    }
                    Text(subtitle, color = AlteraColors.textMuted, fontSize = 14.sp)
                }
                // Only increments the shared counter; reloading is left to whoever reads
                // reloadTick.
                ActionButton("Обновить", Icons.Default.Refresh, onClick = {
                    reloadTick.value = reloadTick.value + 1
                })
            }
            // The instance filter is shown only when there is more than one instance.
            if (instances.size > 1) Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The highlight follows active while clicks write filter, so a chip looks selected
                // only once the caller passes the new value back as active.
                FilterChip("Все", active == null) { filter.value = null }
                instances.forEach { (id, name) ->
                    FilterChip(name, active == id) { filter.value = id }
                }
            }
        }
    }
}

// Content of a screenshot card: the thumbnail and the captions below it.
@Composable
private fun BoxScope.shotCardContent(
    thumb: ImageBitmap?,
    shot: Screenshot,
    showInstance: Boolean,
) {
    // While thumb is null, the tinted rounded box stays empty and keeps the 16:9 space, so the
    // card does not change height when the thumbnail arrives.
    Column {
        // Thumbnail 16:9
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .padding(8.dp)
                .clip(AlteraShapes.control)
                .background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                Image(
                    bitmap = thumb,
                    contentDescription = shot.path.fileName.toString(),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Medium,
                )
            }
        }

        Column(
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The instance name is shown only when the caller asks, such as when shots from
            // several instances are mixed together.
            if (showInstance) {
                Text(
                    text = shot.instanceName,
                    style = eyebrowStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = formatDate(shot.modifiedAt),
                color = AlteraColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}

// The first click only arms the confirmation; the second one starts the deletion.
private fun ScreenshotViewerDeleteClick(
    scope: CoroutineScope,
    confirmDelete: MutableState<Boolean>,
    onDeleted: (Screenshot) -> Unit,
    shot: Screenshot,
    status: MutableState<String>
) {
    // Arming only flips the shared state, which makes the caller show the confirmation and pick
    // the next click's path.
    if (!confirmDelete.value) {
        confirmDelete.value = true
    } else {
        scope.launch { ScreenshotViewerDelete(onDeleted, shot, confirmDelete, status) }
    }
}

/**
 * Files.deleteIfExists returns false when the file is already gone; that case shows the failure
 * text and disarms, while true hands the shot to onDeleted. Exceptions it throws are not caught
 * here.
 */
private suspend fun ScreenshotViewerDelete(
    onDeleted: (Screenshot) -> Unit,
    shot: Screenshot,
    confirmDelete: MutableState<Boolean>,
    status: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) { Files.deleteIfExists(shot.path) }
    if (ok) {
        onDeleted(shot)
    } else {
        status.value = "Не удалось удалить файл"
        confirmDelete.value = false
    }
}

@Composable
internal fun BoxScope.ScreenshotViewerContent(
    shot: Screenshot,
    prev: Screenshot?,
    onSelect: (Screenshot) -> Unit,
    next: Screenshot?,
    image: ImageBitmap?,
    failed: Boolean
) {
    // Shows the image fitted whole, or the error text once loading has failed, or nothing while it
    // is still loading; the arrow buttons are drawn over any of these.
    Box(
        Modifier
            .fillMaxSize()
            .clip(AlteraShapes.control),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = image
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = shot.path.fileName.toString(),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High
            )
        } else if (failed) {
            Text("Не удалось открыть файл", color = AlteraColors.textMuted, fontSize = 13.sp)
        }
        // Each arrow appears only when that neighbour exists, matching the keyboard handling in
        // ScreenshotViewer.
        if (prev != null) {
            ArrowButton(
                icon = Icons.Default.ChevronLeft,
                description = "Предыдущий",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(8.dp),
                onClick = { onSelect(prev) }
            )
        }
        if (next != null) {
            ArrowButton(
                icon = Icons.Default.ChevronRight,
                description = "Следующий",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(8.dp),
                onClick = { onSelect(next) }
            )
        }
    }
}

// Content drawn inside the glass surface of the action button, the arrow button and the filter chip.
@Composable
private fun BoxScope.ActionButtonContent(
    primary: Boolean,
    tint: Color,
    icon: ImageVector,
    label: String,
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
) {
    // A primary button always uses textPrimary and ignores tint; the fourth positional argument to
    // Icon is its tint.
    val color = if (primary) AlteraColors.textPrimary else tint
    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), color)
    Text(
        text = label,
        color = color,
        fontSize = 13.sp,
        fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
    )
}

/**
 * A 22 dp icon centred in the 40 dp ArrowButton leaves 9 dp on each side.
 */
@Composable
private fun BoxScope.ArrowButtonContent(icon: ImageVector, description: String) =
    Icon(
        icon,
        contentDescription = description,
        modifier = Modifier.size(22.dp).align(Alignment.Center),
        tint = AlteraColors.textPrimary,
    )

/**
 * A selected chip is drawn with textPrimary in semibold, an unselected one with textSecondary in
 * normal weight.
 */
@Composable
private fun BoxScope.FilterChipContent(label: String, selected: Boolean) =
    Text(
        text = label,
        color = if (selected) AlteraColors.textPrimary else AlteraColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
