package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Метка сохранения: [block] — какой блок сохранили, [tick] — монотонный счётчик
 *  сохранений. */
@Stable
internal class SaveMarks {
    var block: String? by mutableStateOf(null)
        private set
    var tick: Int by mutableStateOf(0)
        private set
    fun mark(block: String) {
        this.block = block
        // Incremented even when the same block is saved again, so observers see every save, not
        // only a change of block.
        tick++
    }
}
