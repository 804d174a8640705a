/*
 * One rate reading: rounded megabit rates, cumulative gigabytes and the interface that was
 * measured.
 */
package app.server

data class BandwidthSample(
    val timestamp: Long,
    val timeFormatted: String,
    val rxMbps: Double,
    val txMbps: Double,
    val totalRxGB: Double,
    val totalTxGB: Double,
    val interfaceName: String
)
