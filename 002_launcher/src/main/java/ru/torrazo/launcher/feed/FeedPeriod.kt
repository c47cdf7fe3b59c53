package ru.torrazo.launcher.feed

import kotlinx.serialization.json.JsonElement

/** Период записи изменений: лаунчер его не читает, поэтому принимается в любом виде и не ломает разбор ленты. */
typealias FeedPeriod = JsonElement
