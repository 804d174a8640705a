package app.server

/**
 * Renders a Number's low byte as two lowercase hex digits.
 */
internal object HexByteFormatter : (Any?) -> String {
    override fun invoke(input: Any?): String {
        val byte = (input as Number).toByte()
        return String.format("%02x", byte)
    }
}
