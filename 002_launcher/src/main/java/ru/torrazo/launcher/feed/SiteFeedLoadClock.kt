package ru.torrazo.launcher.feed

/** Источник текущего времени при загрузке ленты. */
internal val loadClock: () -> Long = System::currentTimeMillis
