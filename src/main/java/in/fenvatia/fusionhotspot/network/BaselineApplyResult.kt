/*
 * Carries the outcome of applying a baseline: a success flag, counts per outcome, and log lines.
 */
package `in`.fenvatia.fusionhotspot.network

data class BaselineApplyResult(
    val success: Boolean,
    val appliedCount: Int,
    val skippedCount: Int,
    val errorCount: Int,
    val logs: List<String>
)
