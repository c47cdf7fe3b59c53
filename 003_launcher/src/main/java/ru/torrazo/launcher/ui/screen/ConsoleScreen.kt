/*
 * Renders process output as a searchable, auto-scrolling list inside a glass card, with chips for
 * search and auto-scroll and a support report button in the header. Lines flow from output through
 * a case-insensitive filter on searchQuery into a LazyColumn of ConsoleLine rows, each coloured by
 * the markers it contains. Keyboard handling sits in a preview key handler on the root column, and
 * focus moves between rootFocus and searchFocus. focusSearchTick drives an effect that focuses the
 * search field one frame after it is shown. Auto-scroll reruns whenever the number of output lines
 * changes.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VerticalAlignBottom
import androidx.compose.material.icons.filled.VerticalAlignCenter
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.event.KeyEvent as AwtKeyEvent

import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.ui.component.SupportReportButton
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraMotion
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.screenTitleStyle

/** Хоткей поиска: ⌘F на macOS, Ctrl+F на Windows/Linux. */
private val isMac =
    System.getProperty("os.name", "").lowercase().let { "mac" in it || "darwin" in it }
/**
 * Computed once, when the file's top-level properties are initialized; isFindShortcut compares
 * each event's nativeKeyCode against it.
 */
private val cyrillicA = AwtKeyEvent.getExtendedKeyCodeForChar('а'.code)

/**
 * When report is not passed, DiagnosticReport.create(null) runs as a default argument on each
 * call. accountKey is only forwarded to SupportReportButton.
 */
@Composable
fun ConsoleScreen(
    output: List<String>,
    report: DiagnosticReport = DiagnosticReport.create(null),
    accountKey: String? = null,
) {
    val listState = rememberLazyListState()
    // Starts enabled, so the list follows new output until the user turns it off.
    var autoScroll by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }
    var showSearch by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val rootFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    // инкрементируем при каждом открытии поиска, чтобы надёжно перефокусировать поле через effect
    var focusSearchTick by remember { mutableStateOf(0) }

    // Focusing the root column on first composition lets its preview key handler receive the find
    // shortcut without a click first; runCatching keeps an exception from requestFocus from
    // escaping the effect.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
    // Keyed on the counter rather than on showSearch, so every openSearch restarts the effect,
    // even when the field is already visible. The initial value 0 is skipped.
    LaunchedEffect(focusSearchTick) {
        if (focusSearchTick > 0) {
            // Waits one frame so the text field, composed only after showSearch turns true, has
            // searchFocus attached before focus is requested.
            withFrameNanos { }
            runCatching { searchFocus.requestFocus() }
        }
    }

    // Clearing the query restores the full output. Returning focus to the root keeps the shortcuts
    // working after the focused field leaves composition.
    fun closeSearch() {
        showSearch = false
        searchQuery = ""
        runCatching { rootFocus.requestFocus() }
    }
    // When search is already open, this only bumps the tick, which moves focus back into the
    // field.
    fun openSearch() {
        showSearch = true
        focusSearchTick++
    }

    // Recomputed on every recomposition. A blank query such as "  " shows every line. For example,
    // the query "warn" keeps "[WARN] Disk" and drops "[INFO] ok".
    val filtered =
        if (searchQuery.isBlank()) output
        else output.filter { it.contains(searchQuery, ignoreCase = true) }

    // Keyed on output.size, so it fires only when lines arrive, not when the query changes or
    // auto-scroll is switched back on. It scrolls to the last filtered line: with 10 lines and 3
    // matches, it scrolls to index 2, even if the new line does not match.
    LaunchedEffect(output.size) {
        if (autoScroll && filtered.isNotEmpty()) {
            listState.animateScrollToItem(filtered.size - 1)
        }
    }

    // Preview handlers run before focused children such as the search field, so the find shortcut
    // works while typing. Returning true consumes the event. Escape is consumed only while search
    // is open, and otherwise passes through.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent { e ->
                when {
                    e.isFindShortcut() -> { openSearch(); true }
                    e.isEscapeDown() && showSearch -> { closeSearch(); true }
                    else -> false
                }
            }
            .focusRequester(rootFocus)
            .focusable()
            .fillMaxSize()
            .padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.padding(start = 4.dp)) {
                Text("Консоль", style = screenTitleStyle)
                // Shows, for example, "120 строк · 4 совпадений"; the match count is appended only
                // for a non-blank query.
                Text(
                    "${output.size} строк" +
                        if (searchQuery.isNotBlank()) " · ${filtered.size} совпадений" else "",
                    color = AlteraColors.textMuted, fontSize = 13.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Acts as a toggle; opening search also moves focus into the field through the
                // tick effect.
                ConsoleAction(
                    icon = Icons.Default.Search, label = "Поиск",
                    active = showSearch,
                    onClick = { if (showSearch) closeSearch() else openSearch() }
                )
                // The icon and highlight both reflect the current state, so the chip shows whether
                // the list will follow new lines.
                ConsoleAction(
                    icon = if (autoScroll) Icons.Default.VerticalAlignBottom else Icons.Default.VerticalAlignCenter,
                    label = "Автопрокрутка",
                    active = autoScroll,
                    onClick = { autoScroll = !autoScroll }
                )
                SupportReportButton(report = report, accountKey = accountKey)
            }
        }

        if (showSearch) {
            // Shown only while searching, and bound to searchFocus so the tick effect can focus
            // it.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = AlteraShapes.control,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = AlteraColors.textPrimary,
                    unfocusedTextColor = AlteraColors.textPrimary,
                    focusedContainerColor = Color(0x1AFFFFFF),
                    unfocusedContainerColor = Color(0x1AFFFFFF),
                    focusedBorderColor = AlteraColors.primaryLight.copy(alpha = 0.6f),
                    unfocusedBorderColor = Color(0x24FFFFFF),
                    cursorColor = AlteraColors.primaryLight
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchFocus)
            )
        }

        // Контейнер консоли: glass-карточка, занимает всё оставшееся место.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .glass(GlassLevel.CARD, AlteraShapes.card),
            contentAlignment = Alignment.TopStart
        ) {
            // With a non-blank query, an empty result means nothing matched; otherwise no output
            // has arrived yet.
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Terminal, null, Modifier.size(48.dp),
                            tint = AlteraColors.textMuted.copy(alpha = 0.5f))
                        Spacer(Modifier.height(12.dp))
                        Text(
                            if (searchQuery.isNotBlank()) "Нет совпадений" else "Запустите Minecraft для вывода",
                            color = AlteraColors.textMuted, fontSize = 14.sp
                        )
                    }
                }
            } else {
                // Shares listState with the auto-scroll effect, which therefore scrolls only when
                // this list is composed.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Numbers are positions in the filtered list, not in output, so matches are
                    // renumbered from 1 while a search is active.
                    itemsIndexed(filtered) { i, line ->
                        ConsoleLine(i + 1, line, searchQuery)
                    }
                }
            }
        }
    }
}

// Распознаём Ctrl/⌘+F независимо от раскладки: по латинской 'F' (Key.F)
// или по коду кириллической 'а', которая в русской раскладке на той же клавише.
fun KeyEvent.isFindShortcut(): Boolean {
    // Only key-down counts, so a held or released key does not reopen search. Other modifiers are
    // not checked, so Ctrl+Shift+F also matches.
    if (type != KeyEventType.KeyDown) return false
    val isF = key == Key.F || key.nativeKeyCode == cyrillicA
    if (!isF) return false
    // Requires Meta on macOS and Ctrl elsewhere, following isMac.
    return if (isMac) isMetaPressed else isCtrlPressed
}

/**
 * Key-down only, so one press triggers a single close.
 */
fun KeyEvent.isEscapeDown(): Boolean =
    type == KeyEventType.KeyDown && key == Key.Escape

// Компактная кнопка действия консоли (Поиск / Автопрокрутка): минималистичный glass-чип.
// При активном состоянии (открыт поиск / автопрокрутка включена) заливается насыщенным primary.
@Composable
private fun ConsoleAction(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit
) {
    // The same interaction source is passed to clickable, which is what lets hover be collected
    // here. indication is null, so the hover animation below provides the only pointer feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Eases between 0 and 1 over 300 ms. The value lifts the glass and scales the white overlay up
    // to an alpha of 0.05.
    val hover by animateFloatAsState(
        targetValue = if (hovered) 1f else 0f,
        animationSpec = tween(300, easing = AlteraMotion.easing)
    )
    // Bright text when the chip is active or under the pointer, and muted text otherwise.
    val contentColor = if (active || hovered) AlteraColors.textPrimary else AlteraColors.textSecondary
    val surface = Modifier
        .glass(GlassLevel.CONTROL, AlteraShapes.pill, lift = hover)
        .then(if (active) Modifier.background(AlteraColors.primary.copy(alpha = 0.55f)) else Modifier)
        .then(if (hover > 0f) Modifier.background(Color.White.copy(alpha = 0.05f * hover)) else Modifier)
        .clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Button,
            onClick = onClick
        )
    Row(
        modifier = surface.padding(horizontal = 14.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = contentColor)
        Text(label, color = contentColor, fontSize = 12.5.sp)
    }
}

@Composable
internal fun ConsoleLine(lineNum: Int, line: String, highlight: String) {
    // The first matching branch wins, so order decides the colour. A line with "[MC]" stays
    // textPrimary even if it contains "ERROR", and a line with both "WARN" and "ERROR" is shown as
    // an error.
    val color = when {
        line.contains("[MC]") -> AlteraColors.textPrimary
        line.contains("ERROR") || line.contains("FATAL") || line.contains("✗") -> AlteraColors.error
        line.contains("WARN") || line.contains("⚠") -> AlteraColors.warning
        line.contains("✓") -> AlteraColors.success
        line.contains("⬇") -> AlteraColors.info
        // Unlike the other checks, this one matches only at the start of the line.
        line.startsWith("───") -> AlteraColors.primaryLight
        else -> AlteraColors.textSecondary
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 36 dp number column keeps every line's text starting at the same x.
        Text(
            text = "$lineNum",
            modifier = Modifier.width(36.dp),
            color = AlteraColors.textMuted.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
        // Monospace with a fixed 18 sp line height keeps wrapped output evenly spaced next to the
        // smaller number column.
        Text(
            text = line,
            modifier = Modifier.fillMaxWidth(),
            color = color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp
        )
    }
}
