/*
 * Defines the launcher's dark Material 3 theme and a few standalone text styles, all using the
 * Inter family from AlteraFonts and colours from AlteraColors. AlteraTheme wraps content in
 * MaterialTheme with the private colour scheme and typography, then sets a default text style.
 * Standalone styles are plain TextStyle values that callers apply directly, outside the Typography
 * slots.
 */
package ru.torrazo.launcher.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Has no line height, so the line height comes from whatever style it is merged with or from the
 * platform default.
 */
val EyebrowStyle = TextStyle(
    fontFamily = AlteraFonts.inter,
    fontWeight = FontWeight.Normal,
    fontSize = 12.sp,
    color = AlteraColors.textMuted
)

/**
 * Same metrics as headlineLarge below, plus a fixed colour. The em spacing scales with size: at
 * 28sp, -0.015em is about -0.42sp.
 */
val ScreenTitleStyle = TextStyle(
    fontFamily = AlteraFonts.inter,
    fontWeight = FontWeight.SemiBold,
    fontSize = 28.sp,
    lineHeight = 34.sp,
    letterSpacing = (-0.015).em,
    color = AlteraColors.textPrimary
)

/**
 * Unlike titleMedium, which is also 15sp, this is SemiBold with a 20sp line height.
 */
val SectionTitleStyle = TextStyle(
    fontFamily = AlteraFonts.inter,
    fontWeight = FontWeight.SemiBold,
    fontSize = 15.sp,
    lineHeight = 20.sp,
    color = AlteraColors.textPrimary
)

/**
 * Each alias is the same TextStyle object under a lowercase name. Its default JVM getter would be
 * getEyebrowStyle, the same as the capitalised property's, so JvmName is needed to avoid a
 * platform declaration clash.
 */
@get:JvmName("eyebrowStyle") val eyebrowStyle = EyebrowStyle
@get:JvmName("screenTitleStyle") val screenTitleStyle = ScreenTitleStyle
@get:JvmName("sectionTitleStyle") val sectionTitleStyle = SectionTitleStyle

/**
 * Colour roles not passed here keep darkColorScheme's defaults. The theme is dark only, with no
 * light scheme or system switch.
 */
private val alteraDarkScheme = darkColorScheme(
    primary = AlteraColors.primary,
    onPrimary = AlteraColors.textPrimary,
    primaryContainer = AlteraColors.primaryContainer,
    onPrimaryContainer = AlteraColors.primaryLight,
    secondary = AlteraColors.primaryLight,
    onSecondary = AlteraColors.textInverse,
    background = AlteraColors.background,
    onBackground = AlteraColors.textPrimary,
    surface = AlteraColors.surface,
    onSurface = AlteraColors.textPrimary,
    surfaceVariant = AlteraColors.surfaceVariant,
    onSurfaceVariant = AlteraColors.textSecondary,
    error = AlteraColors.error,
    onError = AlteraColors.textPrimary,
    outline = AlteraColors.borderFocused,
    outlineVariant = AlteraColors.border
)

/**
 * Typography slots not given here, such as labelSmall and titleSmall, fall back to Material 3
 * defaults, which do not use Inter.
 */
private val alteraTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 34.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.02).em
    ),
    headlineLarge = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.015).em
    ),
    headlineMedium = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.01).em
    ),
    titleLarge = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        lineHeight = 21.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 23.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.Normal,
        fontSize = 13.5.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelMedium = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.04.em
    ),
    labelLarge = TextStyle(
        fontFamily = AlteraFonts.inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.04.em
    )
)

@Composable
fun AlteraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = alteraDarkScheme,
        typography = alteraTypography
    ) {
        // Nested inside MaterialTheme so this override comes last, and Text without an explicit
        // style gets bodyMedium (13.5sp) instead of MaterialTheme's default.
        CompositionLocalProvider(
            LocalTextStyle provides alteraTypography.bodyMedium,
            content = content
        )
    }
}
