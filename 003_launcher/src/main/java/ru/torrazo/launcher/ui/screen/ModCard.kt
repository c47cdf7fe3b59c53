package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap

/** Данные для Card-плитки мода: имя, версия и иконка. */
data class ModCard(val name: String?, val version: String?, val icon: ImageBitmap?)
