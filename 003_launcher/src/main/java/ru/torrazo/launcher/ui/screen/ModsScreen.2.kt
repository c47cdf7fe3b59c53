package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.ui.glass.GlassColors
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface

// Loads the image on the IO dispatcher; stays null while loading or when the url is null or blank.
@Composable
private fun rememberAsyncImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new url starts again from null and the previous logo is never shown for a
    // different mod.
    val bitmap = remember(url) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(url) {
        // A null or blank url leaves the bitmap null, which keeps the initials placeholder.
        if (url.isNullOrBlank()) return@LaunchedEffect
        bitmap.value = withContext(Dispatchers.IO) {
            loadAsyncImage(url)
        }
    }
    return bitmap.value
}

@Composable
private fun ModCard(
    mod: ModSearchResult,
    installProgress: Float? = null,
    installError: String? = null,
    isInstalled: Boolean = false,
    onInstall: () -> Unit = {},
    onDismissError: () -> Unit = {},
) {
    // Tint is turned off for installed mods, which visually sets them apart from ones that can
    // still be installed.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        level = GlassLevel.CARD,
        tint = !isInstalled,
        padding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val imageBitmap = rememberAsyncImage(mod.logoUrl)
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)),
                )
            } else {
                Box(
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF273A50)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fallback initials come from the first two characters. A one-letter title
                    // gives one character and an empty title leaves the box blank.
                    Text(mod.title.take(2).uppercase(), color = GlassColors.textSecondaryColor,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the leftover width, so long titles are cut by
            // maxLines instead of pushing the action off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(mod.title, color = GlassColors.textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("Автор: ${mod.author}", color = GlassColors.textTertiaryColor, fontSize = 11.sp, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                Text(mod.description, color = GlassColors.textSecondaryColor, fontSize = 12.sp, maxLines = 2)
                Spacer(Modifier.height(3.dp))
                Text(buildString {
                    append("${formatDownloads(mod.downloads)} загрузок")
                    // Only the first game version and first loader are shown. An empty list drops
                    // that segment along with its separator.
                    mod.gameVersions.firstOrNull()?.let { append(" • MC $it") }
                    mod.loaders.firstOrNull()?.let { append(" • $it") }
                }, color = GlassColors.textTertiaryColor, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.width(12.dp))
            // Branch order sets priority: an active install hides the installed label, and the
            // installed state hides any error. An error shows only while no progress is reported
            // and the mod is not installed.
            when {
                installProgress != null -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(min = 80.dp)) {
                        // toInt truncates, so 0.456 shows as "45%" and anything below 0.01 shows
                        // as "0%".
                        Text("${(installProgress * 100).toInt()}%", color = GlassColors.accentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Box(modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF253850))) {
                            // The bar fraction is clamped to 0..1 so out-of-range progress cannot
                            // overfill the track. The percent label above is not clamped.
                            Box(modifier = Modifier.fillMaxWidth(installProgress.toFloat().coerceIn(0f, 1f)).fillMaxHeight().background(GlassColors.accentColor))
                        }
                    }
                }
                isInstalled -> {
                    Text("Set up", color = GlassColors.accentColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                installError != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Ошибка: $installError", color = Color(0xFFE04040), fontSize = 11.sp, maxLines = 1)
                        Spacer(Modifier.width(6.dp))
                        // This button only invokes onDismissError. Whatever happens after the
                        // error is dismissed is up to the caller.
                        TextButton(onClick = onDismissError, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                            Text("Повторить", fontSize = 10.sp)
                        }
                    }
                }
                else -> {
                    TextButton(onClick = onInstall, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) {
                        Text("Установить", color = GlassColors.accentColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

/**
 * Integer division truncates rather than rounds: 1_999_999 gives "1M", 1_500 gives "1K" and 999
 * stays "999". Negative counts fall through to the plain number.
 */
private fun formatDownloads(count: Long): String = when {
    count >= 1_000_000 -> "${count / 1_000_000}M"
    count >= 1_000 -> "${count / 1_000}K"
    else -> count.toString()
}
