package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.api.ResolvedDependency
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

// Warning card listing required and optional dependencies, with accept and dismiss controls.
@Composable
private fun DependencyBanner(
    deps: List<ResolvedDependency>,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    val requiredCount = deps.count { it.isRequired }
    // Every entry not marked required counts as optional, so the two counts always sum to
    // deps.size.
    val optionalCount = deps.size - requiredCount
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp)
            .glass(GlassLevel.CARD, AlteraShapes.Card)
            .background(AlteraColors.Warning.copy(alpha = 0.14f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given because the icon is decorative next to the text.
        Icon(Icons.Default.AccountTree, null,
            Modifier.size(18.dp), tint = AlteraColors.Warning)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The heading says "required" whenever at least one entry is required, even though the
            // list below still names the optional ones too; with no required entries it reads as a
            // recommendation.
            val prefix = if (requiredCount > 0) "Необходимо: " else "Рекомендуется: "
            // All project ids are joined into one line that is cut off with an ellipsis after two
            // lines, so a long list is truncated.
            Text(prefix + deps.joinToString(", ") { it.projectId },
                color = AlteraColors.Warning, fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The extra optional count is shown only when both kinds are present: with only
            // optional entries the prefix already says so, and with only required ones there is
            // nothing to add. For example, 2 required and 3 optional gives "+3 опционально".
            if (optionalCount > 0 && requiredCount > 0)
                Text("+$optionalCount опционально",
                    color = AlteraColors.TextSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onAccept,
            modifier = Modifier.height(32.dp),
            shape = AlteraShapes.Control,
            colors = ButtonDefaults.buttonColors(
                containerColor = AlteraColors.Primary,
                contentColor = AlteraColors.TextPrimary,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) {
            Text("Добавить")
        }
        IconButton(onDismiss, Modifier.size(28.dp)) {
            Icon(Icons.Default.Close, "Закрыть",
                tint = AlteraColors.TextSecondary, modifier = Modifier.size(16.dp))
        }
    }
}
