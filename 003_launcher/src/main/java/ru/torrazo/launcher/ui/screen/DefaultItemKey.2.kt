package ru.torrazo.launcher.ui.screen

/**
 * Returns null for every item, so items get no explicit key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
