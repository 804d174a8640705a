/*
 * Immutable router health snapshot; every field has a default, and an empty instance with
 * lastSyncTime 0 makes the tracker treat the next poll as its first.
 */
package app.server

data class RouterHealthInfo(
    val status: String = "",
    val cpuLoad: Int = 0,
    val freeMemoryMB: Double = 0.0,
    val totalMemoryMB: Double = 0.0,
    val memoryUsagePercent: Int = 0,
    val freeHddMB: Double = 0.0,
    val totalHddMB: Double = 0.0,
    val hddUsagePercent: Int = 0,
    val cpuCount: Int = 0,
    val uptime: String = "",
    val boardName: String = "",
    val model: String = "",
    val rosVersion: String = "",
    val latencyMs: Long = 0,
    val lastSyncTime: Long = 0
)
