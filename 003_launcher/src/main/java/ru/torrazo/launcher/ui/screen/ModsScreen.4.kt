package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.api.ResolvedDependency
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * Draws one search-result row: icon, title and meta in the middle, then exactly one trailing
 * control picked by progress first, then installed state, else the install button.
 */
@Composable
private fun BoxScope.modCardContent(
    mod: ModSearchResult,
    installProgress: Float?,
    isInstalled: Boolean,
    onInstall: () -> Unit,
    installError: String?,
    onDismissError: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The result is null until the icon has loaded (and stays null if it never does), so the
        // box below shows a tinted placeholder with an extension glyph until then.
        val iconBitmap = rememberAsyncImage(mod.iconUrl)
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AlteraShapes.control)
                .background(
                    if (iconBitmap != null) Color.Transparent
                    else Color(0x15FFFFFF),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = mod.title,
                    modifier = Modifier.size(44.dp).clip(AlteraShapes.control),
                )
            } else {
                Icon(Icons.Default.Extension, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = AlteraColors.primaryLight)
            }
        }
        Spacer(modifier = Modifier.width(14.dp))
        // The weight gives the text column whatever width the icon and trailing control leave, so
        // long titles and descriptions ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighted so the "installed" badge keeps its full width and the title is what
                // gets truncated.
                Text(mod.title, color = AlteraColors.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                if (isInstalled) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Установлено",
                        color = AlteraColors.success, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(AlteraShapes.pill).background(AlteraColors.success.copy(alpha = 0.14f))
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // Installed mods get the muted colour to set them apart from ones that can still be
            // installed.
            Text(mod.description, color = if (isInstalled) AlteraColors.textMuted else AlteraColors.textSecondary,
                fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Download, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = AlteraColors.textMuted)
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(formatDownloads(mod.downloads),
                        color = AlteraColors.textMuted, fontSize = 11.sp)
                }
                // An empty author leaves the "by" label out altogether rather than showing a bare
                // prefix.
                if (mod.author.isNotEmpty()) {
                    Text("by ${mod.author}", color = AlteraColors.textMuted, fontSize = 11.sp)
                }
            }

            // The error strip appears only while a message is set; closing it just calls
            // onDismissError, and the caller must clear installError for it to go away.
            if (installError != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .clip(AlteraShapes.control)
                        .background(AlteraColors.error.copy(alpha = 0.14f))
                        .padding(start = 10.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Held to one line so a long error cannot grow the card's height.
                    Text(installError, color = AlteraColors.error, fontSize = 11.sp,
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(modifier = Modifier.width(4.dp))
                    IconButton(onClick = onDismissError, modifier = Modifier.size(16.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть",
                            modifier = Modifier.size(12.dp), tint = AlteraColors.error)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(8.dp))
        // Progress wins over the installed state, so a card that is both installed and still
        // reporting progress shows the spinner and not the check mark.
        if (installProgress != null) {
            // installProgress is passed straight to the indicator; values outside 0..1 are not
            // clamped here.
            CircularProgressIndicator(
                progress = { installProgress }, modifier = Modifier.size(32.dp),
                color = AlteraColors.primaryLight, strokeWidth = 2.dp,
                trackColor = Color(0x1AFFFFFF),
            )
        } else if (isInstalled) {
            // A plain box with no click handler, so an installed mod offers no action from this
            // control.
            Box(
                modifier = Modifier.size(36.dp)
                    .clip(AlteraShapes.control)
                    .background(AlteraColors.success.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Check, contentDescription = "Установлено",
                    modifier = Modifier.size(20.dp), tint = AlteraColors.success)
            }
        } else {
            IconButton(
                onClick = onInstall,
                modifier = Modifier.size(36.dp).clip(AlteraShapes.control).background(AlteraColors.primary),
            ) {
                Icon(Icons.Default.Add, contentDescription = "Установить мод",
                    modifier = Modifier.size(20.dp), tint = AlteraColors.textPrimary)
            }
        }
    }
}

/**
 * Returns the dependency's title as it stands, with no fallback when it is empty.
 */
private fun dependencyTitle(dependency: ResolvedDependency): String = dependency.title
