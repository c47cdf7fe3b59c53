/*
 * Builds the news screen as one vertically scrolling column: a heading, announcement cards, change
 * cards from the feed, and a community card at the bottom. NewsScreen chooses what to show from
 * two checks: whether the feed is null and whether its change list is empty. Each card gets an
 * enterRise index, and the index grows down the column. Link buttons start a coroutine on
 * Dispatchers.IO that calls one of the open functions, so the click handler itself does no I/O.
 * prettyDate turns ISO dates on change cards into Russian month text.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.torrazo.launcher.feed.FeedChange
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.model.NewsItem
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle

/**
 * Locale used by prettyDate so that month names in the "MMMM" pattern come out in Russian.
 */
private val RU: Locale = Locale.forLanguageTag("ru")

/**
 * Экран «Новости». Лента изменений пришла с сайта патчноутов (см. LauncherFeed).
 * Порядок: объявления → записи журнала → сообщество.
 */
@Composable
fun NewsScreen(feed: LauncherFeed?, announcements: List<NewsItem>) {
    // A null feed and a feed with no changes both give an empty list here, so the branches below
    // use feed == null to tell the loading state apart from a feed that has nothing in it.
    val changes = feed?.changes.orEmpty()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = glassGap, end = 22.dp, top = 10.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Column(Modifier.enterRise(1).padding(start = 4.dp)) {
            Text("Новости", style = screenTitleStyle)
            Text("Что изменилось на сервере — из патчноутов сайта", style = eyebrowStyle.copy(fontSize = 13 .sp))
        }

        // Объявления идут первыми.
        announcements.forEachIndexed { i, item -> AnnouncementCard(item, Modifier.enterRise(2 + i)) }

        if (changes.isNotEmpty()) {
            // Entry indices continue after the announcements. With 2 announcements the first
            // change gets enterRise(4), from 2 + 2 + 0. Only the card at index 0 starts expanded.
            changes.forEachIndexed { i, it -> ChangeCard(it, i == 0, Modifier.enterRise(2 + announcements.size + i)) }
        } else if (feed == null) {
            // Ленты ещё нет — три пустые карточки-заглушки.
            repeat(3) {
                // Placeholders have a fixed 110.dp height and empty content, so they only reserve
                // space while the feed is null.
                GlassSurface(Modifier.fillMaxWidth().height(110.dp), GlassLevel.CARD) {}
            }
        } else {
            Text("Новостей пока нет", color = AlteraColors.textMuted, fontSize = 14.sp)
        }

        // The community card needs a loaded feed and is left out entirely while the feed is null.
        if (feed != null) {
            CommunityCard(feed, Modifier.fillMaxWidth())
        }
    }
}

/// Одна запись журнала. По умолчанию развёрнута только первая.
@Composable
private fun ChangeCard(change: FeedChange, expandedByDefault: Boolean, modifier: Modifier = Modifier) {
    // The remember call has no key, so expandedByDefault is read only when this slot first enters
    // composition. Because the loop gives no key() for each item, the expanded state belongs to
    // the card's position, not to a particular change.
    var expanded by remember { mutableStateOf(expandedByDefault) }
    val scope = rememberCoroutineScope()

    // onClick is null when there are no items, which matches the toggle row below that only
    // appears when items exist. The toggle lambda is remembered without keys because it only flips
    // the delegated state.
    GlassSurface(
        modifier.fillMaxWidth(),
        GlassLevel.CARD,
        onClick = if (change.items.isNotEmpty()) remember { { expanded = !expanded } } else null,
        contentPadding = PaddingValues(18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Null parts are dropped before joining. If prettyDate returns null and the kicker
                // is null, the eyebrow text is empty.
                Text(listOfNotNull(prettyDate(change.date), change.kicker).joinToString(" · "), style = eyebrowStyle)
                Spacer(Modifier.weight(1f))
                if (change.url != null) {
                    // The "Читать" pill is keyed on scope and change, so a new change object gets
                    // a new click lambda that calls openChangeUrl off the main thread.
                    GlassSurface(
                        Modifier,
                        GlassLevel.CONTROL,
                        shape = AlteraShapes.pill,
                        onClick = remember<() -> Unit>(scope, change) { { scope.launch(Dispatchers.IO) { openChangeUrl(change) } } },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp),
                    ) { Text("Читать", fontSize = 12.sp) }
                }
            }
            Text(change.title, style = sectionTitleStyle.copy(fontSize = 18.sp, lineHeight = 24 .sp))

            if (change.summary.isNotBlank()) {
                Text(change.summary, color = AlteraColors.textSecondary, fontSize = 13.5.sp, lineHeight = 20 .sp)
            }

            // The item list is always built in code, but it is shown or hidden with animation only
            // according to expanded.
            AnimatedVisibility(expanded) {
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    change.items.forEach { item ->
                        GlassSurface(Modifier.fillMaxWidth(), GlassLevel.INSET, contentPadding = PaddingValues(12.dp)) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(item.title, color = AlteraColors.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                                // isNullOrBlank lets item.text be passed below as a non-null
                                // String.
                                if (!item.text.isNullOrBlank())
                                    Text(item.text, color = AlteraColors.textSecondary, fontSize = 13.sp, lineHeight = 19 .sp)
                            }
                        }
                    }
                }
            }

            if (change.items.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // With 5 items the collapsed label reads "Подробнее · 5". The arrow icon turns
                    // from ExpandMore to ExpandLess as the card expands.
                    Text(
                        if (expanded) "Свернуть" else "Подробнее · ${change.items.size}",
                        color = AlteraColors.primaryLight, fontSize = 12.5.sp,
                    )
                    Icon(
                        if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        null, Modifier.size(16.dp), tint = AlteraColors.primaryLight,
                    )
                }
            }
        }
    }
}

/// Объявление. Со ссылкой (https) — карточка кликабельна; без — статична.
@Composable
private fun AnnouncementCard(item: NewsItem, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val link = item.url?.takeIf { it.startsWith("https://") }
    GlassSurface(
        modifier.fillMaxWidth(),
        GlassLevel.CARD,
        onClick = link?.let { remember<() -> Unit>(scope, it) { { scope.launch(Dispatchers.IO) { openAnnouncementUrl(it) } } } },
        contentPadding = PaddingValues(18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The announcement date is shown as given, without prettyDate. A blank date is dropped
            // so no stray separator appears.
            Text(
                listOfNotNull("Объявление", item.date.takeIf { it.isNotBlank() }).joinToString(" · "),
                style = eyebrowStyle.copy(color = AlteraColors.warning),
            )
            Text(item.title, style = sectionTitleStyle)
            if (!item.text.isNullOrBlank())
                Text(item.text, color = AlteraColors.textSecondary, fontSize = 13.5.sp, lineHeight = 20 .sp)
        }
    }
}

/// ISO-дата → «21 мая», или «21 мая 2025», если год не текущий.
fun prettyDate(iso: String?): String? {
    if (iso == null) return null
    return try {
        // take(10) keeps only the yyyy-MM-dd prefix, so "2025-05-21T10:00:00Z" parses as 21 May
        // 2025. Any parse or format error, even a string shorter than a date, is caught below and
        // gives null.
        val d = LocalDate.parse(iso.take(10))
        // The year check uses LocalDate.now() in the system default time zone.
        val pattern = if (d.year == LocalDate.now().year) "d MMMM" else "d MMMM yyyy"
        d.format(DateTimeFormatter.ofPattern(pattern, RU))
    } catch (_: Throwable) { null }
}

/// Сообщество: соцсети из `feed.socials` и строка создателей. Кнопки открывают
/// внешние ссылки; соцсети без ссылки пропускаются.
@Composable
private fun CommunityCard(feed: LauncherFeed?, modifier: Modifier = Modifier) {
    // One coroutine scope is shared by every social button and by the creators line in this card.
    val scope = rememberCoroutineScope()
    GlassSurface(modifier, GlassLevel.CARD, contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Сообщество", style = sectionTitleStyle)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Socials with a null url are skipped by return@forEach, which moves on to the
                // next element and does not leave the function.
                feed?.socials.orEmpty().forEach { s ->
                    val url = s.url ?: return@forEach
                    GlassSurface(
                        Modifier,
                        GlassLevel.CONTROL,
                        shape = AlteraShapes.pill,
                        onClick = remember<() -> Unit>(scope, url) { { scope.launch(Dispatchers.IO) { openCommunityUrl(url) } } },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
                    ) { Text(s.name, color = AlteraColors.textPrimary, fontSize = 12.5.sp) }
                }
            }
            // The creators line appears only when feed.creators is non-null. It is clickable
            // either way, but a click does nothing when its url is null. The text is cut to 3
            // lines with an ellipsis.
            feed?.creators?.let { c ->
                Text(
                    c.text,
                    color = AlteraColors.textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 18 .sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(AlteraShapes.control)
                        .clickable { c.url?.let { u -> scope.launch(Dispatchers.IO) { openCommunityLink(u) } } },
                )
            }
        }
    }
}
