package ru.torrazo.launcher.ui.screen

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Looks up the item at index and asks contentType for its grid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
