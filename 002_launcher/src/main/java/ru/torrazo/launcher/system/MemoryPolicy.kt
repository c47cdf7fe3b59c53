package ru.torrazo.launcher.system

/**
 * Эвристика выделения ОЗУ и флагов сборщика мусора.
 */
object MemoryPolicy {
  const val MIN_RAM_MB = 1024

  /** Ниже или равно — считаем ПК с малым объёмом ОЗУ. */
  const val LOW_RAM_MB = 8192

  const val LOW_CORES = 4

  /** Начальная куча при малом объёме ОЗУ. */
  const val LOW_RAM_INITIAL_HEAP_MB = 1024

  /** Старое значение по умолчанию; при сбросе заменяется рекомендованным. */
  const val LEGACY_DEFAULT_RAM_MB = 4096

  /**
   * Рекомендованная -Xmx по общему объёму ОЗУ (с запасом под ОС).
   * 4 ГБ→2, 6→3, 8→3, 12→6, 16→6, 24→8, 32+→10 (потолок).
   */
  fun recommendedRamMb(totalRamMb: Int): Int {
    // Examples: 6144 total gives 3072; 12288 gives 6144; 32768 gives 10240.
    return when {
      totalRamMb <= 4096 -> 2048
      totalRamMb <= 8192 -> 3072
      totalRamMb <= 16384 -> 6144
      totalRamMb <= 24576 -> 8192
      else -> 10240
    }
  }

  fun maxSafeRamMb(totalRamMb: Int): Int {
    // Leaves 3 GB for the OS but never drops below 2048; on 4096 total this gives 2048, so the
    // recommended value fits.
    return maxOf(MIN_RAM_MB * 2, totalRamMb - 3072)
  }

  fun isLowRam(totalRamMb: Int): Boolean = totalRamMb <= LOW_RAM_MB

  /** «Слабый» ПК: мало ОЗУ или не больше LOW_CORES ядер. */
  fun isWeak(totalRamMb: Int, cpuCores: Int): Boolean =
    isLowRam(totalRamMb) || cpuCores <= LOW_CORES

  /** Начальная -Xms не больше 1 ГБ при малом объёме ОЗУ. */
  fun initialHeapMb(ramMb: Int, totalRamMb: Int): Int =
    if (isLowRam(totalRamMb)) minOf(ramMb, LOW_RAM_INITIAL_HEAP_MB) else ramMb

  /** Флаги GC: эргономичный G1 для любой конфигурации. */
  fun gcFlags(
    @Suppress("UNUSED_PARAMETER") totalRamMb: Int,
    @Suppress("UNUSED_PARAMETER") cpuCores: Int,
  ): List<String> = ERGONOMIC_G1

  /**
   * Какое значение RAM сохранить в config: старый дефолт на ПК с малым объёмом ОЗУ
   * заменяется рекомендованным, результат ограничивается допустимым диапазоном.
   */
  fun storedRamMb(ramMb: Int, totalRamMb: Int, resetLegacyDefault: Boolean): Int {
    // Only an exact 4096 on a low-RAM machine counts as the old default; on 8192 total it becomes
    // 3072.
    val implicitLegacy = resetLegacyDefault && isLowRam(totalRamMb) && ramMb == LEGACY_DEFAULT_RAM_MB
    // Any result is clamped to 1024..maxSafeRamMb, so a stored value cannot exceed total RAM minus
    // 3 GB except at the 2048 floor.
    return (if (implicitLegacy) recommendedRamMb(totalRamMb) else ramMb)
      .coerceIn(MIN_RAM_MB, maxSafeRamMb(totalRamMb))
  }

  private val ERGONOMIC_G1 = listOf("-XX:+UseG1GC")
}
