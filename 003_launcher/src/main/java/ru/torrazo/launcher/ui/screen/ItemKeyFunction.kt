package ru.torrazo.launcher.ui.screen

/** Index→key lookup backed by a pre-built list. */
private class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item at the index, then applies the key function.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
