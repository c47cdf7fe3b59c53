package ru.torrazo.launcher.ui.screen

/** Вкладки страницы профиля. */
internal enum class ProfileTab { PROFILE, SKINS }
