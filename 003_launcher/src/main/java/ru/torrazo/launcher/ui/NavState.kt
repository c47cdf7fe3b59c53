package ru.torrazo.launcher.ui

import ru.torrazo.launcher.model.Instance

/**
 * Stan nawigacji - pokazuje aktualnie otwartą stronę.
 */
sealed class NavState {
    /** Główna sekcja z sidebara */
    data class SidebarScreen(val screen: Screen) : NavState()

    /** Lista wszystkich instancji */
    data object Instances : NavState()

    /** Szczegóły instancji */
    data class InstanceDetail(val instance: Instance) : NavState()

    /** Przeglądarka zawartości instancji danego typu */
    data class BrowsingContent(val instance: Instance, val contentType: String) : NavState()
}
