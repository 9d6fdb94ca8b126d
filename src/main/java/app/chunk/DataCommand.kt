/*
 * Sends a data payload request built by cbwBuilder() and exposes the ProtocolSettings the payload
 * decodes after cbwBuilder().encode has processed the reply. It is a single step: isFirst is true
 * until next() marks it done, and reset() rearms it.
 */
package app.chunk

import app.command.DataPayload
import app.protocol.BaseCommand
import app.protocol.DeviceStatus
import device.protocol.ProtocolSettings

class DataCommand : BaseCommand(), DeviceStatus {
    private val payloadBuilder: DataPayload
    override var isDone = false
    override val timeout: Int = 0
    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)
    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    override val length: Int = 0
    override val isFirst: Boolean
        get() = !isDone

    override fun next() {
        isDone = true
    }

    override fun reset() {
        isDone = false
    }

    override val written: Int = 0

    /**
     * Read it after encode has handed a reply to the payload.
     */
    override val settings: ProtocolSettings.Settings
        get() = payloadBuilder.getSettings()
    /**
     * Passed as buildCommand's responseLength, the CBW transfer length: 18 bytes.
     */
    override val commandCode: Int = 0x12
    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }

    init {
        payloadBuilder = DataPayload()
    }
}
