/*
 * Requests the device clock with a command built by cbwBuilder() and exposes the DeviceClockEvent
 * decoded from the reply. It is a single step: next() sets done, and reset() clears done and
 * rearms isFirst.
 */
package app.chunk

import app.command.ClockPayload
import app.protocol.BaseCommand
import app.protocol.ClockSource
import com.quadaria.label.driver.label.DeviceClockEvent

class ClockCommand : BaseCommand(), ClockSource {
    private val payloadBuilder: ClockPayload
    override var isDone = false
    override val timeout: Int = 0
    override val length: Int = 0
    /**
     * Passed as buildCommand's responseLength, the CBW transfer length: 10 bytes.
     */
    override val commandCode: Int = 0x0A

    /**
     * Within this class only reset() writes it, so it stays true unless a caller changes it.
     */
    override var isFirst = true

    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)

    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }

    override fun reset() {
        isDone = false
        isFirst = true
    }

    override fun next() {
        isDone = true
    }

    override val written: Int = 0

    override val clockEvent: DeviceClockEvent
        get() = payloadBuilder.getClockEvent()

    init {
        payloadBuilder = ClockPayload()
    }
}
