package ru.torrazo.launcher.ui.component

import ru.torrazo.launcher.model.Instance

/** Открывает ресурспаки активного инстанса через [openResourcePacks]. */
fun openActiveResourcePacks(active: Instance) = openResourcePacks(active)
