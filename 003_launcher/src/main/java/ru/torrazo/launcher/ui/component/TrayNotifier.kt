package ru.torrazo.launcher.ui.component

import java.awt.EventQueue
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.swing.Timer

/**
 * Показывает системное уведомление в области уведомлений через AWT [TrayIcon].
 *
 * Используется один повторно используемый [TrayIcon]. Иконка убирается из трея через
 * [ICON_LIFETIME_MS] после последнего уведомления. Все ошибки AWT подавляются: на headless JVM
 * или без поддержки трея вызов ничего не делает.
 */
object TrayNotifier {

    private var icon: TrayIcon? = null
    private var removal: Timer? = null

    /** Через сколько миллисекунд после уведомления иконка убирается из трея. */
    private const val ICON_LIFETIME_MS = 20_000

    fun show(caption: String, text: String) {
        // Probing inside runCatching means a failing AWT toolkit counts as unsupported instead of
        // throwing out of show.
        val supported = runCatching {
            !java.awt.GraphicsEnvironment.isHeadless() && SystemTray.isSupported()
        }.getOrDefault(false)
        if (!supported) return

        // Icon state and the Swing Timer are touched only on the event thread, so the two vars
        // need no locking.
        EventQueue.invokeLater {
            runCatching {
                val tray = SystemTray.getSystemTray()
                // The first call creates and registers the icon; later calls reuse it until the
                // removal timer clears it.
                val trayIcon = icon ?: TrayIcon(trayImage(), "Altera").apply {
                    isImageAutoSize = true
                    tray.add(this)
                }.also { icon = it }

                trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO)

                // Перезапускаем таймер уборки: иконка убирается из трея через заданное время
                // после последнего уведомления.
                removal?.stop()
                // Each notification restarts the 20 000 ms countdown, so the icon stays 20 s after
                // the latest message, not the first.
                removal = Timer(ICON_LIFETIME_MS) {
                    runCatching { icon?.let { tray.remove(it) } }
                    icon = null
                }.apply {
                    isRepeats = false
                    start()
                }
            }
        }
    }

    /**
     * If the resource is missing or unreadable, a solid 16x16 square is drawn so TrayIcon still
     * gets an image.
     */
    private fun trayImage(): java.awt.Image = runCatching {
        TrayNotifier::class.java.getResourceAsStream("/icon.png")?.use { javax.imageio.ImageIO.read(it) }
    }.getOrNull() ?: java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB).also { img ->
        img.createGraphics().apply {
            color = java.awt.Color(0x50, 0x34, 0x9C)
            fillRect(0, 0, 16, 16)
            dispose()
        }
    }
}
