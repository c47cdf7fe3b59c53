package ru.torrazo.launcher.ui.screen

/** Index→contentType lookup backed by a pre-built list. */
private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item at the index, then applies the contentType function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
