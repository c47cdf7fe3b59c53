/*
 * Builds the world screen: a header with the guild-league cycle and a button that opens the server
 * map, a row of king-of-the-hill point cards built from the KothSnapshot passed in, and a guild
 * league panel. The league is fetched once through AlteraApi.getClans when the screen enters
 * composition and kept in local state, so the panel moves from placeholder rows to either the
 * ranked list or an error line. Each point card runs its own one-minute ticker to count down to
 * the next capture from the snapshot time. Cards and league rows share guildColor to turn a hex
 * string into a dot colour.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.model.ClanInfo
import ru.torrazo.launcher.model.ClansData
import ru.torrazo.launcher.model.KothPoint
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle
import ru.torrazo.launcher.ui.viewmodel.KothSnapshot

/**
 * Used by the map button only when the caller passes no mapUrl.
 */
private const val MAP_FALLBACK = "https://world-map.example/map/"

/** Экран мира: текущий захват + расписание, лига гильдий. */
@Composable
fun WorldScreen(koth: KothSnapshot?, mapUrl: String? = null) {
    // Stays null until the fetch finishes; together with failed it gives three panel states:
    // loading, loaded and failed.
    var clans by remember { mutableStateOf<ClansData?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on every
    // recomposition. A null result from getClans is treated as failure.
    LaunchedEffect(Unit) {
        val data = AlteraApi.getClans()
        clans = data
        failed = data == null
    }
    // Tied to this composition, so a map-open job still running is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Row(
            modifier = Modifier.enterRise(1).padding(start = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Мир", style = screenTitleStyle)
                // Before the league loads, ladder is null and the generic subtitle is shown. Once
                // loaded with cycle 4 and daysLeft 3 it reads "Лига гильдий · цикл 4 · до конца 3
                // дн"; a null daysLeft drops the last part.
                val ladder = clans?.ladder
                Text(
                    if (ladder != null) "Лига гильдий · цикл ${ladder.cycle}" +
                        (ladder.daysLeft?.let { " · до конца $it дн" } ?: "")
                    else "Король горы, лига гильдий и карта",
                    style = eyebrowStyle.copy(fontSize = 13.sp),
                )
            }
            // openUrl runs on the IO dispatcher rather than the main thread.
            GlassSurface(
                level = GlassLevel.CONTROL, shape = AlteraShapes.pill,
                onClick = { scope.launch(Dispatchers.IO) { openUrl(mapUrl ?: MAP_FALLBACK) } },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
            ) {
                Text("Полная карта сервера  ↗", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = AlteraColors.primaryLight)
            }
        }

        // Текущий захват точек
        val points = koth?.points ?: emptyList()
        // The whole row is skipped when there is no snapshot yet or it has no points.
        if (koth != null && points.isNotEmpty()) {
            // Карточки стоят в ряд: та же высота, что у самой высокой.
            Row(
                modifier = Modifier.enterRise(2).height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(glassGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the width evenly between however many points the snapshot
                // holds, and fillMaxHeight stretches each card to the row's intrinsic height.
                points.forEach { p -> KothPointCard(p, koth.fetchedAt, Modifier.weight(1f).fillMaxHeight()) }
            }
        }

        GlassSurface(level = GlassLevel.PANEL, modifier = Modifier.fillMaxWidth().enterRise(3), contentPadding = PaddingValues(16.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.Groups, null, modifier = Modifier.size(18.dp), tint = AlteraColors.primaryLight)
                    Text("Лига гильдий", style = sectionTitleStyle)
                }
                when {
                    // The !! is needed because clans is a delegated state property, which Kotlin
                    // cannot smart-cast after the null check. Rank is the list position plus one,
                    // so the server's order decides the ranking.
                    clans != null -> clans!!.clans.forEachIndexed { i, c -> ClanRow(rank = i + 1, clan = c) }
                    // failed is checked only after clans, so a loaded list always wins.
                    failed -> Text("Лига сейчас недоступна — загляните позже", color = AlteraColors.textMuted, fontSize = 13.sp)
                    else -> repeat(5) { GlassSurface(Modifier.fillMaxWidth().height(48.dp), level = GlassLevel.INSET) {} }
                }
            }
        }
    }
}

// «~45 мин», «~2 ч 5 мин».
internal fun formatMinutes(minutes: Int): String =
    if (minutes < 60) "~$minutes мин" else "~${minutes / 60} ч ${minutes % 60} мин"

/** Карточка точки: кто держит, когда следующий захват, расписание. */
@Composable
private fun KothPointCard(point: KothPoint, fetchedAt: Long, modifier: Modifier = Modifier) {
    // Живой хвост «через ~N мин», считаем локально от момента снимка.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Refreshes now once a minute so the countdown ticks without a new snapshot. The loop ends
    // when the card leaves composition and its effect is cancelled.
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = System.currentTimeMillis() } }
    val next = point.next
    // Subtracts the whole minutes elapsed since the snapshot from the server's minutes-to-next.
    // With inMinutes 45 and 7.5 minutes elapsed, this gives 45 - 7 = 38. Null when there is no
    // next capture.
    val liveLeft = next?.let { it.inMinutes - ((now - fetchedAt) / 60_000).toInt() }

    GlassSurface(level = GlassLevel.CARD, modifier = modifier, interactive = true, contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.size(30.dp).clip(AlteraShapes.control)
                        .background(AlteraColors.warning.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Flag, null, modifier = Modifier.size(16.dp), tint = AlteraColors.warning) }
                Text(point.name, style = sectionTitleStyle, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
            }
            // Главный ответ: когда следующий захват.
            val whenText = when {
                next == null -> "Захватов по расписанию нет"
                next.live -> "Идёт захват"
                liveLeft != null && liveLeft > 0 ->
                    "через ${formatMinutes(liveLeft)}" +
                        (next.slot?.let { " · ${it.dayName} ${it.time}" } ?: "")
                else -> "Идёт захват"
            }
            // The warning colour follows only next.live, so a capture inferred from the countdown
            // keeps the normal text colour.
            Text(whenText, color = if (next?.live == true) AlteraColors.warning else AlteraColors.textPrimary,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Кто держит сейчас.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A free point has no owner, so guildColor gets null and the dot falls back to the
                // muted colour.
                Box(Modifier.size(8.dp).clip(CircleShape).background(guildColor(point.owner?.color)))
                Text(point.owner?.name?.let { "Держит $it" } ?: "Точка свободна",
                    color = AlteraColors.textSecondary, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Lists every slot followed by the capture length. Slots "Пн 18:00" and "Чт 20:00"
            // with durationMin 30 give "Пн 18:00 · Чт 20:00 · 30 мин".
            if (point.slots.isNotEmpty()) {
                Text(
                    point.slots.joinToString(" · ") { "${it.dayName} ${it.time}" } +
                        " · ${point.durationMin} мин",
                    style = eyebrowStyle,
                )
            }
        }
    }
}

/**
 * One league row: rank, guild colour dot, name with a details line, and points.
 */
@Composable
private fun ClanRow(rank: Int, clan: ClanInfo) {
    Row(
        modifier = Modifier.fillMaxWidth().glass(GlassLevel.INSET, AlteraShapes.control)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The top three ranks are highlighted. The fixed 22.dp width keeps names aligned for one-
        // and two-digit ranks.
        Text("$rank", color = if (rank <= 3) AlteraColors.warning else AlteraColors.textMuted,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(22.dp))
        Box(Modifier.size(12.dp).clip(CircleShape).background(guildColor(clan.color)))
        Column(Modifier.weight(1f)) {
            // displayName is preferred; the plain name is used when it is null.
            Text(clan.displayName ?: clan.name, color = AlteraColors.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The level is always shown. Member count and leader are dropped when null, so a guild
            // without a leader reads "уровень 5 · 12 участников".
            Text(
                listOfNotNull("уровень ${clan.level}",
                    clan.members?.let { "${it.count} участников" },
                    clan.leader?.name?.let { "глава $it" }).joinToString(" · "),
                color = AlteraColors.textMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        Text("${clan.points}", color = AlteraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("очков", color = AlteraColors.textMuted, fontSize = 12.sp)
    }
}

/**
 * Accepts only six hex digits, with an optional leading #. "#FFAA00" becomes "FFAA00", and OR-ing
 * with 0xFF000000 makes it fully opaque.
 */
private fun guildColor(hex: String?): Color = runCatching {
    // Null input returns the muted colour before any parsing.
    val h = hex?.removePrefix("#") ?: return@runCatching AlteraColors.textMuted
    // Lengths other than 6, including eight-digit ARGB, give the muted colour. Non-hex characters
    // make toLong throw, and runCatching turns that into the same default.
    if (h.length == 6) Color(0xFF000000 or h.toLong(16)) else AlteraColors.textMuted
}.getOrDefault(AlteraColors.textMuted)
