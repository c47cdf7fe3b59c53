/*
 * Private extension that passes both filter values straight to the view model's loadMore.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

private fun ModsViewModel.loadMore(effectiveMcVersion: String?, effectiveLoader: String?) {
    loadMore(effectiveMcVersion, effectiveLoader)
}
