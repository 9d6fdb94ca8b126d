package device.protocol

import app.protocol.BaseCommand
import app.protocol.Markable

/**
 * Loads the label's status: state and battery voltage. The request is 0x71 0x05; the reply is a
 * status byte, the state byte and the voltage in hundredths of a volt (16-bit), kept as the reply's
 * payload (setMarkPoints) from which getLabelStatus reads.
 */
open class BaseWriteCommand : BaseCommand(), LabelStatusReader {
    private var payload: Markable.Marks? = null

    @Throws(CloneNotSupportedException::class)
    override fun buildRequest(): ByteArray = byteArrayOf(0x71, 0x05)

    override fun parseResponse(response: ByteArray): Byte = if (response.isEmpty()) BaseReadCommand.FAILED else response[0]

    fun setMarkPoints(payload: Markable.Marks?) {
        this.payload = payload
    }

    /** The framed payload is a count byte, then the reply: status, state, voltage. */
    override fun getLabelStatus(): LabelStatusReader.Status {
        val bytes = payload?.bytes() ?: return LabelStatusReader.Status(null, 0f)
        return LabelStatusReader.Status.parse(bytes.copyOfRange(1, bytes.size))
    }
}
