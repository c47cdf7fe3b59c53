package ru.torrazo.launcher.pack

// Выбор формы множественного числа для русского языка. [n] берётся по модулю 100 и 10:
//   11..14 -> many (12 модов), 1 -> one, 2..4 -> few, иначе -> many.
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // Kotlin's % keeps the sign, so a negative n always falls through to many.
    val mod100 = n % 100
    val mod10 = n % 10
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}
