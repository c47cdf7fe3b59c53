/*
 * Draws the launcher's vertical navigation rail: a tall, narrow glass panel of icon buttons, one
 * for each screen in two fixed groups. NavRail owns no selection state. It receives the current
 * screen from its caller and passes every click back through onSelect, so the highlight only moves
 * when the caller recomposes it with a new current value. Each RailItem tracks its own hover state
 * and uses it for the background, the icon tint and a delayed name tooltip. iconFor picks a filled
 * or outlined icon depending on whether the item is selected.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torrazo.launcher.ui.Screen
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.GlassSurface
import ru.torrazo.launcher.ui.glass.enterRise
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.glass.glassGap
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * Upper group, drawn top to bottom in this list order.
 */
private val MAIN = listOf(
    Screen.HOME, Screen.NEWS, Screen.WORLD, Screen.GUIDE, Screen.INSTANCES, Screen.SCREENSHOTS,
)
/**
 * Lower group; the outer SpaceBetween column pushes it to the bottom edge of the rail, away from
 * MAIN.
 */
private val BOTTOM = listOf(Screen.PROFILE, Screen.SETTINGS, Screen.CONSOLE)

/** Плавающая стеклянная навигация на боковой грани. */
@Composable
fun NavRail(current: Screen, onSelect: (Screen) -> Unit, modifier: Modifier = Modifier) {
    // The padding comes before fillMaxHeight, so the gaps sit outside the panel and the panel
    // fills the remaining height. The width of 68 dp leaves room around the 44 dp items.
    GlassSurface(
        modifier = modifier
            .padding(start = glassGap, top = 2.dp, bottom = glassGap)
            .fillMaxHeight()
            .width(68.dp)
            .enterRise(0, 10.dp),
        level = GlassLevel.PANEL,
        contentPadding = PaddingValues(vertical = 12.dp),
        content = {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // An item counts as selected when its screen equals current. Clicking the item
                    // that is already selected still calls onSelect with that same screen.
                    MAIN.forEach { RailItem(it, it == current) { onSelect(it) } }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    BOTTOM.forEach { RailItem(it, it == current) { onSelect(it) } }
                }
            }
        },
    )
}

/**
 * The opt-in is needed because TooltipArea and TooltipPlacement are marked experimental foundation
 * APIs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RailItem(screen: Screen, selected: Boolean, onClick: () -> Unit) {
    // The same remembered source feeds both clickable and the hover collector, so hover is
    // measured on exactly the clickable box. Remembering it keeps it stable across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Selection takes priority over hover, so a hovered selected item stays primary-coloured. Any
    // change between the three colours fades over 220 ms instead of jumping.
    val bg by animateColorAsState(
        targetValue = when {
            selected -> AlteraColors.primary
            hovered -> Color(0x14FFFFFF)
            else -> Color.Transparent
        },
        animationSpec = tween(220),
    )

    // The tooltip shows the screen's displayName after 350 ms of hovering. It is anchored at the
    // item's right-centre and shifted 10 dp further right, so it opens beside the rail rather than
    // over it.
    TooltipArea(
        tooltip = {
            Text(
                screen.displayName,
                modifier = Modifier
                    .glass(GlassLevel.CARD, AlteraShapes.control)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = AlteraColors.textPrimary,
                fontSize = 12.5.sp,
            )
        },
        delayMillis = 350,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            anchor = Alignment.CenterEnd,
            alignment = Alignment.CenterEnd,
            offset = DpOffset(10.dp, 0.dp),
        ),
    ) {
        // The clip comes before background and clickable, so both the fill and the hit area take
        // the control shape. Setting indication to null removes the default press effect, leaving
        // the animated background as the only visual feedback.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AlteraShapes.control)
                .background(bg)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The tint switches on the same selected or hovered test as the background, but it
            // changes instantly because it is not animated.
            Icon(
                imageVector = iconFor(screen, selected),
                contentDescription = screen.displayName,
                modifier = Modifier.size(21.dp),
                tint = if (selected || hovered) AlteraColors.textPrimary else AlteraColors.textSecondary,
            )
        }
    }
}

/**
 * Because this when is used as an expression and has no else branch, every Screen value needs a
 * branch here. Adding a screen without one stops compilation.
 */
private fun iconFor(screen: Screen, selected: Boolean) = when (screen) {
    Screen.HOME -> if (selected) Icons.Filled.Home else Icons.Outlined.Home
    Screen.NEWS -> if (selected) Icons.Filled.Newspaper else Icons.Outlined.Newspaper
    Screen.WORLD -> if (selected) Icons.Filled.Public else Icons.Outlined.Public
    Screen.GUIDE -> if (selected) Icons.Filled.MenuBook else Icons.Outlined.MenuBook
    Screen.INSTANCES -> if (selected) Icons.Filled.Folder else Icons.Outlined.Folder
    Screen.SCREENSHOTS -> if (selected) Icons.Filled.PhotoLibrary else Icons.Outlined.PhotoLibrary
    Screen.PROFILE -> if (selected) Icons.Filled.Person else Icons.Outlined.Person
    Screen.SETTINGS -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
    Screen.CONSOLE -> if (selected) Icons.Filled.Terminal else Icons.Outlined.Terminal
}
