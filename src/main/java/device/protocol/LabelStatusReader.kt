package device.protocol

import com.quadaria.label.driver.label.Label

/** Gives the label status a status command loaded. */
interface LabelStatusReader {
    fun getLabelStatus(): Status

    /** The label's state (null when the reply carried none) and its battery voltage. */
    class Status(val state: Label.Status?, val power: Float) {
        companion object {
            /** From a reply: status byte, state byte, voltage in hundredths of a volt. */
            fun parse(reply: ByteArray): Status {
                if (reply.size < 4 || reply[0] != 0.toByte()) return Status(null, 0f)
                val code = reply[1].toInt() and 0xFF
                val state = Label.Status.values().firstOrNull { it.status == code }
                val power = (((reply[2].toInt() and 0xFF) shl 8) or (reply[3].toInt() and 0xFF)) / 100f
                return Status(state, power)
            }
        }
    }
}
