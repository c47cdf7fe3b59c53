/*
 * Reports host memory and CPU figures. Total RAM is read once from the JVM's operating-system
 * bean, falling back to 8192 MB; the recommended and ceiling values are derived from it through
 * MemoryPolicy, while free RAM is re-read on each call.
 */
package ru.torrazo.launcher.system

import java.lang.management.ManagementFactory

object SystemInfo {

    val totalRamMb: Int by lazy {
        try {
            val osBean = ManagementFactory.getOperatingSystemMXBean()
                    as com.sun.management.OperatingSystemMXBean
            (osBean.totalMemorySize / 1024 / 1024).toInt()
        } catch (e: Throwable) { 8192 }
    }

    /**
     * If the bean cannot be read, this returns half of totalRamMb, for example 4096 when the 8192
     * fallback is in effect.
     */
    fun getAvailableRamMb(): Int = try {
        val osBean = ManagementFactory.getOperatingSystemMXBean()
                as com.sun.management.OperatingSystemMXBean
        (osBean.freeMemorySize / 1024 / 1024).toInt()
    } catch (e: Throwable) { totalRamMb / 2 }

    // Рекомендация и потолок ОЗУ берутся из [MemoryPolicy].
    val recommendedRamMb: Int by lazy { MemoryPolicy.recommendedRamMb(totalRamMb) }

    val maxSafeRamMb: Int by lazy { MemoryPolicy.maxSafeRamMb(totalRamMb) }

    val cpuCores: Int by lazy { Runtime.getRuntime().availableProcessors() }
}
