/*
 * Summarizes norm checks for one hotel, and the timestamp defaults to construction time in epoch
 * milliseconds.
 */
package `in`.fenvatia.fusionhotspot.network

data class BaselineReport(
    val hotelName: String,
    val complianceScore: Int,
    val totalNorms: Int,
    val passedNorms: Int,
    val results: List<NormCheckResult>,
    val timestamp: Long = System.currentTimeMillis()
)
