package app.protocol

/** The mark points a label keeps: positions in its samples that its button marked. */
interface MarkPoints {
    val markPoints: Result

    interface Result {
        /** The points framed as the label keeps them: a count byte, then the 16-bit positions. */
        fun bytes(): ByteArray?
    }
}
