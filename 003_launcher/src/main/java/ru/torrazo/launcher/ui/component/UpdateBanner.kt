/*
 * Renders an in-app update banner whose visibility, text, buttons and progress bar are all derived
 * from a single UpdateState value. UpdateBanner decides whether the banner shows and animates it
 * in from above. It then lays out BannerMessage and BannerActions side by side, or stacked on
 * narrow widths, and adds a progress bar while a visible download runs. Button taps go straight to
 * the caller's callbacks, except "Что нового", which sets a local flag that opens ChangelogDialog
 * until the dialog's close callback clears it. changelogPreview condenses the changelog to one
 * banner line, while the dialog shows the full text.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.viewmodel.UpdateState

/**
 * Inline-баннер обновлений. Анимированно разворачивается сверху.
 *
 * Показывается для [UpdateState.Available], [UpdateState.Downloading],
 * [UpdateState.ReadyToInstall] и [UpdateState.Error]. Фоновая (silent) загрузка
 * не имеет UI — баннер не показывается. Кнопка закрытия [onDismiss] прячет баннер
 * и для [UpdateState.ReadyToInstall]. Кнопка «Что нового» раскрывает
 * changelog из [UpdateInfo]. Для mandatory-обновления кнопка закрытия не
 * показывается.
 */
@Composable
fun UpdateBanner(
    state: UpdateState,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag is remembered without a key, so it survives state changes; the dialog stays open if
    // the state moves on while it is showing.
    var showChangelog by remember { mutableStateOf(false) }

    // Фоновая (silent) загрузка баннер не показывает.
    val visible = when (state) {
        is UpdateState.Idle,
        is UpdateState.Dismissed,
        is UpdateState.Installing -> false
        is UpdateState.Downloading -> !state.silent
        else -> true   // Available, ReadyToInstall, Error
    }

    // Модалка «Что нового» — открывается кнопкой из BannerActions.
    if (showChangelog) {
        // Пустой changelog или заглушка вида «vX.Y.Z» заменяется
        // универсальным запасным текстом.
        val info = when (state) {
            is UpdateState.Available -> state.info
            is UpdateState.ReadyToInstall -> state.info
            else -> null
        }
        // When the state carries no UpdateInfo, version is empty and the changelog falls through
        // to the fallback text, so the dialog title reads "Что нового в v".
        val version = info?.version ?: ""
        // Example: version "2.0.1" with changelog "v2.0.1" or "   " is replaced by the fallback;
        // any other non-blank text is shown whole.
        val changelog = info?.changelog
            ?.takeUnless { it.isBlank() || it == "v$version" }
            ?: "Улучшения стабильности и исправления ошибок."
        // The dialog is composed outside AnimatedVisibility, so it does not depend on the banner's
        // visible flag.
        ChangelogDialog(
            version = version,
            changelog = changelog,
            onClose = { showChangelog = false },
        )
    }

    // The { -it } offset starts the content one full height above its place, so it slides down
    // into view; a damping ratio of 0.7 gives a slight bounce. Exit reverses the direction with
    // default specs.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(spring()) +
            slideInVertically(spring(dampingRatio = 0.7f)) { -it },
        exit = fadeOut() + slideOutVertically { -it },
    ) {
        // The outer padding keeps the card glassGap away from the side edges and 6dp from
        // neighbours above and below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = glassGap,
                    top = 6.dp,
                    end = glassGap,
                    bottom = 6.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // glass is applied before padding, so the 16dp padding sits inside the glass surface
            // rather than around it.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .glass(level = GlassLevel.CARD, shape = AlteraShapes.card)
                    .padding(16.dp),
            ) {
                // Адаптивно: в узком окне текст сверху, кнопки под ним.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Example: at 400dp the message gets the full width and the buttons wrap to a
                    // right-aligned row below; at 460dp or more they share one row.
                    if (maxWidth < 460.dp) {
                        // The 12dp spacing separates the message from the button row beneath it.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // fillMaxWidth lets the message use the whole line, since the buttons
                            // are not beside it in this layout.
                            BannerMessage(state, Modifier.fillMaxWidth())
                            // Arrangement.End pushes the buttons to the right edge under the text.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Both layout branches pass the same callbacks, so the actions
                                // behave the same at any width.
                                BannerActions(
                                    state, onDownload, onInstall, onDismiss,
                                    onChangelog = { showChangelog = true },
                                )
                            }
                        }
                    } else {
                        // SpaceBetween keeps the message at the start and the buttons at the end
                        // of the line.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the message whatever width the buttons leave, and
                            // the end padding keeps 12dp before them.
                            BannerMessage(
                                state,
                                Modifier.weight(1f).padding(end = 12.dp),
                            )
                            // The changelog lambda only sets the local flag; the dialog itself is
                            // composed at the top of UpdateBanner.
                            BannerActions(
                                state, onDownload, onInstall, onDismiss,
                                onChangelog = { showChangelog = true },
                            )
                        }
                    }
                }

                // Полоса прогресса — только при видимой загрузке.
                if (state is UpdateState.Downloading) {
                    // The progress lambda is re-created whenever state changes, so each new
                    // Downloading value is read through a fresh closure rather than a stale one.
                    val progress = remember(state) { { state.progress } }
                    // The 3dp height with pill clipping draws a thin rounded bar on a faint
                    // translucent white track.
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(AlteraShapes.pill),
                        color = AlteraColors.primaryLight,
                        trackColor = Color(0x1AFFFFFF),
                    )
                }
            }
        }
    }
}

/**
 * Builds the icon, title and one-line description for the current state. It destructures a
 * four-part value into title, title colour, description and description colour. An empty title
 * suppresses both texts, so states without a message render only the icon.
 */
@Composable
private fun BannerMessage(state: UpdateState, modifier: Modifier = Modifier) {
    // The caller's modifier carries the width rule: full width when stacked, weighted when beside
    // the buttons.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text next to it already carries the
        // meaning.
        Icon(
            imageVector = Icons.Filled.SystemUpdate,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AlteraColors.primaryLight,
        )
        // Заголовок + описание — колонка рядом с иконкой.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Any state not matched below yields an empty title, which suppresses both text lines.
            val (title, color, desc, descColor) = when (state) {
                is UpdateState.Available -> {
                    // A mandatory update gets a highlighted title and a fixed instruction instead
                    // of a changelog preview.
                    if (state.mandatory) {
                        Quad(
                            "Требуется обновление v${state.info.version}",
                            AlteraColors.primaryLight,
                            "Критическое обновление — установите, чтобы продолжить",
                            AlteraColors.textSecondary,
                        )
                    } else {
                        // Example preview: changelog "v1.2.0\n\n- Fixed crash" with version
                        // "1.2.0" skips the version line and the blank line. It trims "- " and
                        // shows "Fixed crash"; if no line qualifies, "Улучшения и исправления" is
                        // used.
                        Quad(
                            "Доступно обновление v${state.info.version}",
                            AlteraColors.textPrimary,
                            changelogPreview(state.info.changelog, state.info.version),
                            AlteraColors.textSecondary,
                        )
                    }
                }
                is UpdateState.Downloading -> {
                    // Example: progress 0.427 becomes 42.7 and is truncated by toInt to "42%",
                    // drawn in the accent colour.
                    Quad(
                        if (state.mandatory) "Загрузка критического обновления..."
                        else "Загрузка обновления...",
                        AlteraColors.textPrimary,
                        "${(state.progress * 100).toInt()}%",
                        AlteraColors.primaryLight,
                    )
                }
                is UpdateState.ReadyToInstall -> {
                    // A mandatory ready update asks for a launcher restart instead of showing a
                    // preview.
                    if (state.mandatory) {
                        Quad(
                            "Требуется обновление v${state.info.version}",
                            AlteraColors.primaryLight,
                            "Критическое обновление — перезапустите лаунчер",
                            AlteraColors.textSecondary,
                        )
                    } else {
                        // Here the preview falls back to a note about automatic install, and the
                        // description uses the success colour.
                        Quad(
                            "Обновление v${state.info.version} готово",
                            AlteraColors.textPrimary,
                            changelogPreview(
                                state.info.changelog,
                                state.info.version,
                                fallback = "Установится автоматически при закрытии",
                            ),
                            AlteraColors.success,
                        )
                    }
                }
                is UpdateState.Error -> {
                    // The error text is shown as given, limited to one ellipsized line by the Text
                    // below.
                    Quad(
                        "Ошибка обновления",
                        AlteraColors.error,
                        state.message,
                        AlteraColors.textSecondary,
                    )
                }
                else -> Quad("", AlteraColors.textPrimary, "", AlteraColors.textSecondary)
            }
            // Both lines are skipped together, so a state without a title never shows a stray
            // description.
            if (title.isNotEmpty()) {
                Text(
                    title,
                    color = color,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // maxLines = 1 with ellipsis keeps a long changelog line or error message from
                // growing the banner's height.
                Text(
                    desc,
                    color = descColor,
                    fontSize = 12.sp,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

// Версию в баннере уже показывает заголовок «Обновление vX.Y.Z» — здесь таглайн.
/** Первая содержательная строка changelog как таглайн; иначе деф-фолбэк. */
private fun changelogPreview(
    changelog: String,
    version: String,
    fallback: String = "Улучшения и исправления",
): String =
    changelog.lineSequence()
        .map { it.trim().trimStart('-', '*', '•', ' ') }
        .firstOrNull { it.isNotBlank() && it != "v$version" && it != version }
        ?: fallback

/**
 * Chooses the buttons for the state. Available offers "Позже" and "Обновить"; ReadyToInstall
 * offers "Что нового", "Позже" and "Перезапустить"; Error offers a close icon. Any other state,
 * Downloading included, gets no buttons. "Позже" is left out when the update is mandatory.
 */
@Composable
private fun BannerActions(
    state: UpdateState,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onChangelog: () -> Unit,
) {
    // The 8dp spacing applies between whichever buttons the current state produces.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each branch only wires taps to the callbacks passed in; no state changes happen here.
        when (state) {
            is UpdateState.Available -> {
                // Для mandatory кнопки закрытия нет.
                @Suppress("IfThenToElse")
                if (!state.mandatory) {
                    // "Позже" calls onDismiss; what dismissing does is decided by the caller.
                    TextButton(onClick = onDismiss) {
                        Text(
                            "Позже",
                            color = AlteraColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
                // The primary button starts the download through onDownload.
                Button(
                    onClick = onDownload,
                    shape = AlteraShapes.control,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AlteraColors.primary,
                        contentColor = AlteraColors.textPrimary,
                    ),
                ) {
                    // The label is fixed and does not reflect the mandatory flag.
                    Text("Обновить", fontSize = 13.sp)
                }
            }
            is UpdateState.ReadyToInstall -> {
                // «Что нового» открывает модалку changelog.
                TextButton(onClick = onChangelog) {
                    // The small icon sits inside the text button's content row, before its label.
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                    )
                    // The 5dp spacer separates the icon from its label.
                    Spacer(Modifier.width(5.dp))
                    Text("Что нового", fontSize = 13.sp)
                }
                // Для mandatory кнопки «Позже» нет.
                @Suppress("IfThenToElse")
                if (!state.mandatory) {
                    // The same dismiss callback as in the Available branch, shown only for
                    // non-mandatory updates.
                    TextButton(onClick = onDismiss) {
                        Text(
                            "Позже",
                            color = AlteraColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
                // The install action is labelled as a restart and calls onInstall.
                Button(
                    onClick = onInstall,
                    shape = AlteraShapes.control,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AlteraColors.primary,
                        contentColor = AlteraColors.textPrimary,
                    ),
                ) {
                    Text("Перезапустить", fontSize = 13.sp)
                }
            }
            is UpdateState.Error -> {
                // Крестик — только для ошибки.
                IconButton(onClick = onDismiss) {
                    // This icon is the button's only content, so it carries a content description,
                    // unlike the decorative icons elsewhere.
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Скрыть",
                        modifier = Modifier.size(18.dp),
                        tint = AlteraColors.textSecondary,
                    )
                }
            }
            else -> Unit
        }
    }
}

/**
 * Диалог «Что нового». Показывает changelog релиза как есть, без рендера markdown.
 */
@Composable
private fun ChangelogDialog(
    version: String,
    changelog: String,
    onClose: () -> Unit,
) {
    // Стеклянный фон вместо стандартного контейнера AlertDialog.
    val glass = Modifier.glass(level = GlassLevel.CARD, shape = AlteraShapes.card)
    // The container is transparent, so the glass modifier provides the visible background.
    // onDismissRequest maps back presses and outside taps to the same onClose as the button.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onClose,
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        shape = AlteraShapes.card,
        modifier = glass,
        title = {
            Text(
                "Что нового в v$version",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 340.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The text is set as plain text, with heightIn(max = 340.dp) and verticalScroll
                // letting a long changelog scroll inside the dialog.
                Text(
                    changelog,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                // The only dialog button just calls onClose, which lowers the showChangelog flag
                // in UpdateBanner.
                Text("Закрыть", color = AlteraColors.primaryLight, fontSize = 13.sp)
            }
        },
        titleContentColor = AlteraColors.textPrimary,
        textContentColor = AlteraColors.textSecondary,
    )
}
