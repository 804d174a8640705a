package `in`.fenvatia.fusionhotspot.network

/**
 * Reordering these constants changes both entries order and ordinal values.
 */
enum class NormStatus {
    PASS,
    FAIL,
    DRIFT,
    WARNING
}
