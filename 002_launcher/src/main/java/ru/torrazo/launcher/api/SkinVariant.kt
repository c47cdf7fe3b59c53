package ru.torrazo.launcher.api

/** Модель скина: обычные (CLASSIC) или тонкие (SLIM) руки. */
enum class SkinVariant { CLASSIC, SLIM }
