package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle
import ru.torrazo.launcher.ui.theme.screenTitleStyle
import ru.torrazo.launcher.ui.theme.sectionTitleStyle

/** Справочник: вики и правила, классы, бестиарий — всё из фида сайта. */
@Composable
fun GuideScreen(feed: LauncherFeed?) {
    var tab by remember { mutableStateOf(GuideTab.WIKI) }
    val scope = rememberCoroutineScope()
    val open = { url: String? -> if (url != null) scope.launch(Dispatchers.IO) { openUrl(url) } }
    Column(
        Modifier.fillMaxSize().padding(start = glassGap, top = 10.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(glassGap),
    ) {
        Column(Modifier.enterRise(1).padding(start = 4.dp)) {
            Text("Справочник", style = screenTitleStyle)
            Text("Правила, классы и боссы сервера — с сайта", style = eyebrowStyle.copy(fontSize = 13.sp))
        }
        Row(Modifier.enterRise(2), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GuideTab.entries.forEach { t -> TabChip(t.title, t == tab) { tab = t } }
        }
        if (feed == null) {
            Text("Справочник загружается…", color = AlteraColors.textMuted, fontSize = 14.sp)
            return@Column
        }
        LazyVerticalGrid(GridCells.Adaptive(260.dp), Modifier.weight(1f).enterRise(3),
            horizontalArrangement = Arrangement.spacedBy(glassGap), verticalArrangement = Arrangement.spacedBy(glassGap)) {
            when (tab) {
                GuideTab.WIKI -> {
                    if (feed.wiki.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Empty() }
                    // Статьи идут группами по разделам, в порядке фида.
                    feed.wiki.groupBy { it.categoryTitle.ifBlank { it.category } }.forEach { (section, articles) ->
                        item(span = { GridItemSpan(maxLineSpan) }) { Text(section, style = sectionTitleStyle, modifier = Modifier.padding(top = 6.dp)) }
                        items(articles, key = { "wiki:${it.category}/${it.slug}" }) { a ->
                            GuideCard(null, a.title, null, a.description.orEmpty()) { open(a.url) }
                        }
                    }
                }
                GuideTab.CLASSES -> {
                    if (feed.classes.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Empty() }
                    items(feed.classes, key = { "class:${it.id}" }) { c ->
                        val base = c.ascendsFrom?.let { id -> feed.classes.firstOrNull { it.id == id }?.name ?: id }
                        GuideCard(c.imageUrl ?: c.emblemUrl, c.name,
                            listOfNotNull(c.archetype.ifBlank { null }, c.branch.ifBlank { null }, base?.let { "из класса $it" }).joinToString(" · "),
                            c.short) { open(c.url) }
                    }
                }
                GuideTab.BESTIARY -> {
                    if (feed.bosses.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Empty() }
                    items(feed.bosses, key = { "boss:${it.id}" }) { b ->
                        // Скрытый босс показывается без картинки и описания.
                        GuideCard(if (b.veiled) null else b.imageUrl ?: b.emblemUrl, if (b.veiled) "???" else b.name,
                            listOfNotNull(b.nick, b.zone, if (b.retired) "больше не встречается" else null).joinToString(" · "),
                            if (b.veiled) "Ещё не встречен" else b.short) { open(b.url) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Empty() = Text("Здесь пока пусто", color = AlteraColors.textMuted, fontSize = 14.sp)

@Composable
private fun GuideCard(imageUrl: String?, title: String, meta: String?, text: String, onClick: () -> Unit) {
    var image by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(imageUrl) { if (imageUrl != null) image = withContext(Dispatchers.IO) { loadAsyncImage(imageUrl) } }
    GlassSurface(Modifier.fillMaxWidth(), level = GlassLevel.CARD, onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (imageUrl != null) {
                Box(Modifier.fillMaxWidth().height(120.dp).clip(AlteraShapes.control).background(AlteraColors.surfaceBright), contentAlignment = Alignment.Center) {
                    image?.let { Image(it, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
            Text(title, style = sectionTitleStyle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!meta.isNullOrBlank()) Text(meta, style = eyebrowStyle)
            if (text.isNotBlank()) Text(text, color = AlteraColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
        }
    }
}
