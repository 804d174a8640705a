/*
 * One scanned router interface, with its WAN guess and display label.
 */
package app.server

data class InterfaceInfo(
    val name: String,
    val type: String,
    val running: Boolean,
    val isWan: Boolean,
    val label: String
)
