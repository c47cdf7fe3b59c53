package ru.torrazo.launcher.mod

/** Упорядочивает обновления по имени файла без учёта регистра. */
class ModUpdaterSelectComparator : Comparator<ModUpdater.Update> {
    override fun compare(a: ModUpdater.Update, b: ModUpdater.Update): Int {
        // Both names are lowercased, so "B.jar" and "a.jar" sort as a, b. Names that differ only
        // in case compare as equal.
        val aName = a.path.fileName.toString().lowercase()
        val bName = b.path.fileName.toString().lowercase()

        return compareValues(aName, bName)
    }
}
