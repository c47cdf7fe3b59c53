/*
 * Function object that ignores its argument and always returns null.
 */
package ru.torrazo.launcher.ui.screen

private object NullItemFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
