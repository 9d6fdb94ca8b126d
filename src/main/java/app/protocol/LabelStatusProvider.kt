package app.protocol

import device.protocol.LabelStatusReader

/** A command that loads the label's status. */
interface LabelStatusProvider {
    val labelStatus: LabelStatusReader.Status
}
