/*
 * Key function that ignores the item and always returns null.
 */
package ru.torrazo.launcher.ui.screen

object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
