package ru.torrazo.launcher.ui.screen

// Default content type for grid items: none
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and always returns null as the content type.
     */
    override fun invoke(it: Any?): Any? = null
}
