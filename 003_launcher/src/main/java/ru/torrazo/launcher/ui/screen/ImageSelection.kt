/*
 * Copies a screenshot to the system clipboard as an image. The full picture is read from its path
 * and wrapped in a Transferable that offers only the image flavor, then handed to the clipboard.
 * Any thrown failure turns into false.
 */
package ru.torrazo.launcher.ui.screen

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary

/** Перенос картинки в буфер обмена. */
private class ImageSelection(private val image: Image) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
    /**
     * Any other flavor throws, consistent with isDataFlavorSupported.
     */
    override fun getTransferData(flavor: DataFlavor): Any =
        if (flavor == DataFlavor.imageFlavor) image
        else throw UnsupportedFlavorException(flavor)
}

/** Кладёт скриншот картинкой в системный буфер обмена; false, если не вышло. */
internal fun copyToClipboard(shot: Screenshot): Boolean = runCatching {
    // A null read returns false before the clipboard is touched.
    val image = ScreenshotLibrary.readFull(shot.path) ?: return false
    Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image), null)
    true
}.getOrDefault(false)
