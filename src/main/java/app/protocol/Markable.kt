package app.protocol

/** A command whose reply carries the label's mark points. */
interface Markable {
    var markPoints: Marks?

    interface Marks : MarkPoints.Result
}
