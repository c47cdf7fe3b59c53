package ru.torrazo.launcher.ui.screen

import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// Screenshot thumbnail and full view sizes.
private const val THUMB_W = 480
/**
 * Both sizes keep 16:9, since 480/270 equals 2560/1440.
 */
private const val THUMB_H = 270
private const val VIEW_W = 2560
private const val VIEW_H = 1440

/**
 * Month names come from the Russian locale in their genitive form, e.g. "5 марта, 14:30".
 */
private val dateFormat = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))

// Thumbnail work runs on IO, at most two tasks at a time.
private val thumbDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)
