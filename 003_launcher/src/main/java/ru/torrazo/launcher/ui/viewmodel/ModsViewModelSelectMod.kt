package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.api.ModrinthApi

/**
 * Fetches the full project for [projectId] and publishes it as the selected
 * mod. On failure the selection is left unchanged.
 */
internal suspend fun ModsViewModel.selectModCoroutine(projectId: String) {
        try {
            val project = ModrinthApi.getProject(projectId)
            // Only a successful fetch replaces the selection; a failed request keeps the previous
            // mod shown.
            _selectedMod.value = project
        } catch (_: Exception) {
        }
    }
