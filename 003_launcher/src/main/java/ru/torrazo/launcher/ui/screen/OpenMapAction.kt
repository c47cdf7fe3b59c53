package ru.torrazo.launcher.ui.screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открывает карту мира по ссылке [mapUrl], а если её нет — по адресу по умолчанию. */
internal fun CoroutineScope.openMapAction(mapUrl: String?) {
    launch {
        // Only null falls back to the default address; an empty string is passed on unchanged.
        openUrl(mapUrl ?: "https://game-portal.example/map/")
    }
}
