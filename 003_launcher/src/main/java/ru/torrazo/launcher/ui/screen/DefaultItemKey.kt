package ru.torrazo.launcher.ui.screen

object DefaultItemKey : (Any) -> Any? {
    /**
     * Returns null for every argument, whatever it is given.
     */
    override operator fun invoke(index: Any): Any? {
        return null
    }
}
