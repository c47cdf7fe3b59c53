/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.torrazo.launcher.ui.screen

class ItemContentTypeAt(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
