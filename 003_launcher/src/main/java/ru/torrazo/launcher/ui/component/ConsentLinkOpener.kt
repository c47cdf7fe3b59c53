package ru.torrazo.launcher.ui.component

import java.awt.Desktop
import java.net.URI

/**
 * Открывает [url] из строки согласия в браузере по умолчанию.
 *
 * Любая ошибка (`Desktop.browse` не поддержан или бросает) глушится,
 * чтобы не ронять экран согласия.
 */
fun openConsentLink(url: String) {
    // Throwable is caught, not just IOException, so a bad URI or an unsupported Desktop never
    // reaches the consent screen.
    try {
        Desktop.getDesktop().browse(URI(url))
    } catch (_: Throwable) {
        // браузер открыть не удалось — ничего не делаем
    }
}
