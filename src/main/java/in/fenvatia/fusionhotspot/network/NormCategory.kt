package `in`.fenvatia.fusionhotspot.network

/**
 * Declaration order is the order of entries and ordinal(), so reordering constants changes
 * both.
 */
enum class NormCategory {
    SECURITY,
    CONNECTIVITY,
    PERFORMANCE,
    SYSTEM
}
