package ru.torrazo.launcher.ui.screen

class ItemContentTypeAt(
        private val contentType: (item: Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return contentType(items[index])
    }
}
