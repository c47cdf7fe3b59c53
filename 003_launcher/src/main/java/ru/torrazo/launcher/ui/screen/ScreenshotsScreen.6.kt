package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes
import ru.torrazo.launcher.ui.theme.eyebrowStyle

// Content of a screenshot card: the thumbnail and the captions below it.
@Composable
private fun BoxScope.shotCardContent(
    thumb: ImageBitmap?,
    shot: Screenshot,
    showInstance: Boolean,
) {
    // The thumbnail's padding comes before clip and background, so the rounded tinted area sits
    // 8dp inside the card edges; moving padding after them would tint the margin too.
    Column {
        // Thumbnail 16:9
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .padding(8.dp)
                .clip(AlteraShapes.control)
                .background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // A null thumb leaves the tinted 16:9 box empty, so the card keeps the same height
            // with or without an image.
            if (thumb != null) {
                // Crop fills the whole box and trims edges of images whose ratio isn't 16:9.
                Image(
                    bitmap = thumb,
                    contentDescription = shot.path.fileName.toString(),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Medium,
                )
            }
        }

        Column(
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Without the instance line, the date is the only caption.
            if (showInstance) {
                // One ellipsized line keeps long instance names from growing the card.
                Text(
                    text = shot.instanceName,
                    style = eyebrowStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = formatDate(shot.modifiedAt),
                color = AlteraColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}
