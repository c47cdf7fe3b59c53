package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

/** In-memory cache so a re-mounted chip doesn't re-fetch the skin. */
private val headUrlCache = ConcurrentHashMap<String, String>()

/**
 * Minecraft head avatar.
 *
 * Loads the player's skin render through [AlteraApi]. While loading, or if
 * anything fails, shows a tinted square with the nick's first character.
 *
 * @param nick player nickname.
 * @param size side length of the rounded square, in dp.
 * @param bust show the bust render instead of the head, falling back to the
 *   head when no bust render is available.
 */
@Composable
fun SkinHead(
    nick: String,
    size: Dp,
    modifier: Modifier = Modifier,
    bust: Boolean = false,
) {
    // Bust and head renders differ, so the mode is part of the key; nick "Steve" with bust gives
    // "Steve|true".
    val cacheKey = "$nick|$bust"
    // Seeded from the process-wide cache, so a chip re-entering composition for the same nick and
    // mode shows the image at once without waiting on the effect.
    var url by remember(cacheKey) { mutableStateOf(headUrlCache[cacheKey]) }
    LaunchedEffect(cacheKey) {
        // Skips the network call when a URL is already known or the nick fails validation; such
        // nicks keep the letter tile forever.
        if (url == null && AlteraApi.isValidNickname(nick)) {
            // Any failure from the fetch becomes null, leaving the letter fallback in place
            // instead of crashing the composition.
            val info = runCatching { AlteraApi.getSkin(nick) }.getOrNull()
            // Prefer the bust render; fall back to the head render.
            val picked = if (bust) info?.bustUrl ?: info?.headUrl else info?.headUrl
            // A null pick is never cached, so a later mount retries the fetch.
            picked?.let {
                headUrlCache[cacheKey] = it
                url = it
            }
        }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(AlteraShapes.control)
            .background(AlteraColors.primary.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // Letter as a graceful fallback AND visible while the image streams in.
        val letter = nick.firstOrNull()
            ?.toString()
            ?.uppercase(Locale.ROOT) ?: "?"
        Text(
            text = letter,
            color = AlteraColors.textPrimary,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (url != null) {
            // Drawn over the letter, which stays visible until the image paints; no filtering
            // keeps the pixel-art edges sharp.
            AsyncImage(
                // -Daltera.mirror: https://HOST/PATH грузится с MIRROR/HOST/PATH, как в HttpEngine.
                model = System.getProperty("altera.mirror")?.let { url?.replaceFirst("https://", it.trimEnd('/') + "/") } ?: url,
                contentDescription = nick,
                modifier = Modifier.size(size),
                filterQuality = FilterQuality.None,
            )
        }
    }
}
