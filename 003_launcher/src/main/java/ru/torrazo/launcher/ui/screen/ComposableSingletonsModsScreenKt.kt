/*
 * Holds the fixed pieces of the mods screen UI as stored values: icons, search placeholder text,
 * button contents and a loading row. Callers can pass them into composable slots as-is, so no new
 * lambda is created on each recomposition. Every piece takes its colors from AlteraColors, so
 * changing that theme object restyles them all. The values typed with a RowScope or LazyItemScope
 * receiver can only run inside that scope, such as a Row content slot or a lazy list item.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.ui.theme.AlteraColors

/**
 * Composable lambdas of the mods screen that capture nothing, kept as shared singletons.
 */
internal object ComposableSingletonsModsScreenKt {
  /**
   * An 18dp back arrow in the secondary text color, with a content description for screen readers.
   */
  internal val ArrowBackIcon =
      @Composable {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier.size(18.dp),
            tint = AlteraColors.textSecondary,
        )
      }

  internal val SearchPlaceholderText =
      @Composable {
        Text(text = "Поиск на Modrinth...", color = AlteraColors.textMuted)
      }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val SearchIcon =
      @Composable { Icon(Icons.Default.Search, contentDescription = null, tint = AlteraColors.textMuted) }

  /**
   * Icon, 6dp spacer and label are laid out in a row; the icon has no description because the text
   * beside it already names the action.
   */
  internal val RefreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Повторить", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      }

  /**
   * The spinner row is 24 + 2 × 16 = 56dp tall, because the 16dp padding applies above and below
   * the 24dp indicator.
   */
  internal val LoadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(
              modifier = Modifier.size(24.dp), color = AlteraColors.primaryLight, strokeWidth = 2.dp
          )
        }
      }

  /**
   * A 12dp close glyph tinted with the error color.
   */
  internal val DismissIcon =
      @Composable {
        Icon(
            Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(12.dp),
            tint = AlteraColors.error,
        )
      }

  internal val InstallIcon =
      @Composable {
        Icon(
            Icons.Default.Add,
            contentDescription = "Установить",
            modifier = Modifier.size(20.dp),
            tint = AlteraColors.textPrimary,
        )
      }

  /**
   * This is the labelled counterpart of InstallIcon, with a 14dp icon and 4dp spacing.
   */
  internal val InstallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Установить", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
      }

  /**
   * Uses the same Close glyph as DismissIcon, but at 14dp with the secondary tint.
   */
  internal val SkipIcon =
      @Composable {
        Icon(
            Icons.Default.Close,
            contentDescription = "Пропустить",
            modifier = Modifier.size(14.dp),
            tint = AlteraColors.textSecondary,
        )
      }
}
