/*
 * Maps a list index to the key of the item at that index.
 */
package ru.torrazo.launcher.ui.screen

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
        (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
