/*
 * Sends a fixed three-byte query through cbwBuilder() and exposes the Sensor.Reading decoded from
 * the reply. next() sets done, and reset() also rearms isFirst.
 */
package app.chunk

import app.command.ShortQueryPayload
import app.protocol.BaseCommand
import app.protocol.Sensor

class ShortQueryCommand : BaseCommand(), Sensor {
    private val payloadBuilder = ShortQueryPayload()
    override var isDone = false
    override var isFirst = true
    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)

    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    /**
     * CBW transfer length passed to buildCommand: 7 bytes.
     */
    override val commandCode: Int = 0x7
    override fun buildRequest(): ByteArray {
        // With its checksum the command becomes 02 71 04 77.
        return cbwBuilder().buildCommand(byteArrayOf(0x02, 0x71, 0x04), commandCode)
    }

    override fun next() {
        isDone = true
    }

    override fun reset() {
        isDone = false
        isFirst = true
    }

    override val reading: Sensor.Reading
        get() = payloadBuilder.getReading()
    override val length: Int = 0
    override val timeout: Int = 0
    override val written: Int = 0
}
