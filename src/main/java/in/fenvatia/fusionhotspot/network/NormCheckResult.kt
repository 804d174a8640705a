/*
 * Immutable record of a single norm check: its id, name, category, status, details and recommended
 * fix.
 */
package `in`.fenvatia.fusionhotspot.network

data class NormCheckResult(
    val id: String,
    val name: String,
    val category: NormCategory,
    val status: NormStatus,
    val description: String,
    val currentDetail: String,
    val fixRecommendation: String
)
