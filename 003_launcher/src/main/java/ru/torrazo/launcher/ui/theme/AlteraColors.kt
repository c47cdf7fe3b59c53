/*
 * Holds the launcher's fixed colours as a singleton of ARGB Color values grouped by role. Screens
 * read these values directly. The capitalised members at the end only repeat values defined above.
 */
package ru.torrazo.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/** Неизменяемая палитра лаунчера. */
object AlteraColors {

    // ── Фоны ──
    val background = Color(0xFF070709)
    val surface = Color(0xFF0E0E12)
    val surfaceVariant = Color(0xFF17151F)
    val surfaceBright = Color(0xFF221F2C)

    // ── Границы ──
    val border = Color(0x14DDD8CC)
    /**
     * This has the same RGB as border; only the alpha byte rises from 0x14 (about 8%) to 0x2E
     * (about 18%).
     */
    val borderFocused = Color(0x2EDDD8CC)

    // ── Акцент ──
    val primary = Color(0xFF50349C)      // основной акцент
    val primaryLight = Color(0xFF9982F8)
    val primaryGlow = Color(0x4D7552DB)
    val primaryContainer = Color(0xFF2F1F60)

    // ── Текст ──
    val textPrimary = Color(0xFFE8E3D9)
    val textSecondary = Color(0xB3F2EFEA)
    /**
     * This shares textSecondary's RGB, with alpha 0x80 (about 50%) instead of 0xB3 (about 70%).
     */
    val textMuted = Color(0x80F2EFEA)
    val textInverse = Color(0xFF070709)

    // ── Состояния ──
    val success = Color(0xFF4ADE80)
    val successGlow = Color(0x334ADE80)
    val warning = Color(0xFFF5B54A)
    val error = Color(0xFFF26B6B)
    val info = Color(0xFF6FA8F5)

    // ── Прочее ──
    val ember = Color(0xFFE0863A)

    // Имена, под которыми палитру зовут экраны (JvmName: геттер совпал бы с геттером строчного имени)
    @get:JvmName("Primary") val Primary = primary
    @get:JvmName("TextPrimary") val TextPrimary = textPrimary
    /**
     * No JvmName is needed here because the getter getTextHigh clashes with no other getter.
     */
    val TextHigh = textPrimary
    @get:JvmName("TextSecondary") val TextSecondary = textSecondary
    val TextMid = textSecondary
    @get:JvmName("Warning") val Warning = warning
}
