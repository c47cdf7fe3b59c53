package ru.torrazo.launcher.ui.screen

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Maps a grid index to the key of the item at that index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
