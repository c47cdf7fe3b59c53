package ru.torrazo.launcher.ui.component

import java.awt.Desktop
import kotlin.io.path.createDirectories
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance

/** Открывает ресурспаки активного инстанса через [openResourcePacks]. */
fun openActiveResourcePacks(active: Instance) = openResourcePacks(active)

/** Открывает папку `resourcepacks` инстанса в файловом менеджере; ошибки глушатся. */
fun openResourcePacks(instance: Instance) {
    runCatching { Desktop.getDesktop().open(InstanceRegistryManager.getGameDir(instance).resolve("resourcepacks").createDirectories().toFile()) }
}
