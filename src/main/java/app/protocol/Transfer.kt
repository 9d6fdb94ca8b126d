package app.protocol

/** A command that moves data to or from an address of the label's memory. */
interface Transfer {
    val startAddress: Int
}
