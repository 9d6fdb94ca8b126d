/*
 * Checks the byte-level rules of the command layer without a device. Frames are encoded and
 * decoded through a FrameCodec. The tests build CBWs and parse CSWs, pad and piece writes, and
 * page a read through a fake channel that answers from a memory array and fails a set number of
 * exchanges first. They also check how an aligned reader trims a block and how mark points are
 * decoded.
 */
package app.protocol

import app.chunk.AlignedChunkReader
import app.chunk.CbwCommandBuilder
import app.chunk.StatusCommand
import app.command.CheckedCommand
import app.command.ModeCommand
import app.command.PagedReadCommand
import app.command.FrameCodec
import device.protocol.ChunkedWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

/** The rules the commands hold: frames, CBW and CSW, paging, padding, the fill marker, mark points. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val codec = FrameCodec(StatusCommand())

    @Test
    fun frameCarriesItsCheckByte() {
        val frame = codec.encode(byteArrayOf(0x71, 0x05))
        // The check byte is the low byte of 0xF2 plus the payload: 0xF2 + 0x71 + 0x05 = 0x168, so
        // the byte is 0x68.
        assertArrayEquals(byteArrayOf(0x71, 0x05, (0xF2 + 0x71 + 0x05).toByte()), frame)
        assertArrayEquals(byteArrayOf(0x71, 0x05), codec.decode(frame))
        // A frame whose last byte does not match the sum decodes to null.
        assertNull(codec.decode(byteArrayOf(0x71, 0x05, 0)))
        // A single byte cannot hold a payload and its check byte, so the response code is -1.
        assertEquals((-1).toByte(), codec.parseResponse(byteArrayOf(1)))
        assertEquals(0x30.toByte(), codec.parseResponse(codec.encode(byteArrayOf(0x30))))
    }

    @Test
    fun cbwCarriesTheCommandAndCswIsChecked() {
        val builder = CbwCommandBuilder(StatusCommand())
        val cbw = builder.buildRead10Packet(ByteArray(12), 2)
        assertArrayEquals("USBC".toByteArray(), cbw.copyOf(4))
        // Two sectors give 0x400 = 1024 little-endian at offset 8. 0x80 marks an IN transfer, LUN
        // 0, and a 12-byte command block.
        assertArrayEquals(byteArrayOf(0, 4, 0, 0, 0x80.toByte(), 0, 12), cbw.copyOfRange(8, 15))
        val tag = cbw.copyOfRange(4, 8)
        fun csw(tagged: ByteArray, residue: Byte, status: Byte) = "USBS".toByteArray() + tagged + byteArrayOf(residue, 0, 0, 0, status)
        // Each answer is judged: a good CSW gives 0, a status of 1 gives 2, a non-zero residue or
        // a wrong tag gives 1, and a reply too short to be a CSW gives 1.
        assertEquals(0.toByte(), builder.parseResponse(csw(tag, 0, 0)))
        assertEquals(2.toByte(), builder.parseResponse(csw(tag, 0, 1)))
        assertEquals(1.toByte(), builder.parseResponse(csw(tag, 8, 0)))
        assertEquals(1.toByte(), builder.parseResponse(csw(ByteArray(4), 0, 0)))
        assertEquals(1.toByte(), builder.parseResponse(ByteArray(12)))
        // A normal command ends with its checksum and asks the reply length given.
        val command = builder.buildCommand(byteArrayOf(0x02, 0x71, 0x04), 7)
        assertArrayEquals(byteArrayOf(7, 0, 0, 0), command.copyOfRange(8, 12))
        // The checksum is 0x02 + 0x71 + 0x04 = 0x77. The reply length 7 goes into the CBW data
        // length.
        assertArrayEquals(byteArrayOf(0x02, 0x71, 0x04, 0x77), command.copyOfRange(15, 19))
    }

    @Test
    fun writerPadsToFourBytesAndFramesEachPiece() {
        assertArrayEquals(byteArrayOf(1, 2, 3, -1), ChunkedWriter.padPayload(byteArrayOf(1, 2, 3)))
        // Six bytes in 4-byte pieces give two frames, each led by 0x7A and its big-endian address:
        // first 0x400 with bytes 0 to 3, then 0x404 with bytes 4 and 5 padded with 0xFF.
        val writer = ModeCommand(0x400, ByteArray(6) { it.toByte() }, 4)
        val first = writer.buildRequest()
        assertArrayEquals(byteArrayOf(0x7A, 0, 0, 4, 0, 0, 1, 2, 3), first.copyOf(9))
        writer.next()
        assertArrayEquals(byteArrayOf(0x7A, 0, 0, 4, 4, 4, 5, -1, -1), writer.buildRequest().copyOf(9))
    }

    /** A channel whose label answers each read from its memory, failing the first `failures` exchanges. */
    private fun channel(memory: ByteArray, failures: Int) = object : CommandLoop.Channel {
        var left = failures
        override fun exchange(command: BaseProtocol, request: ByteArray, timeoutMs: Long): CommandLoop.Reply? {
            if (left-- > 0) return null
            // The request is read as a big-endian address at bytes 1 to 4 and a length at bytes 5
            // and 6. Each reply is a framed status 0 followed by that memory.
            val address = java.nio.ByteBuffer.wrap(request, 1, 4).int
            val length = ((request[5].toInt() and 0xFF) shl 8) or (request[6].toInt() and 0xFF)
            return CommandLoop.Reply(codec.encode(byteArrayOf(0) + memory.copyOfRange(address, address + length)))
        }
    }

    @Test
    fun readPagesThroughItsLengthAndRetriesAFailedExchange() {
        val memory = ByteArray(1024) { (it * 7).toByte() }
        val out = ByteArrayOutputStream()
        // Two failed exchanges are retried and the read still succeeds. Pages of 128 bytes cover
        // 300 bytes as 128, 128 and 44, and the output equals memory 100 to 400. Three failures
        // make run return false.
        assert(CommandLoop.run(channel(memory, 2), CheckedCommand(100, 300, 128), { out.write(it) }))
        assertArrayEquals(memory.copyOfRange(100, 400), out.toByteArray())
        assertFalse(CommandLoop.run(channel(memory, 3), CheckedCommand(0, 10, 128)))
    }

    @Test
    fun alignedReaderStopsAtTheFillAndDropsWhatPrecedesItsStart() {
        // The sector holding 520 starts at 512, so 8 bytes are dropped. The 0xFF fill from 528
        // ends the read, leaving 520 bytes, and the reader is done.
        val reader = AlignedChunkReader(520, 512)
        val block = ByteArray(1024) { if (it < 528) it.toByte() else -1 }
        assertArrayEquals(block.copyOfRange(8, 528), reader.processData(block))
        assert(reader.isDone)
    }

    @Test
    fun markPointsAreOneBasedPairs() {
        assertArrayEquals(intArrayOf(4), PagedReadCommand.MarkPoints(byteArrayOf(0, 5, 0, 0), false).points())
        // The first byte counts the pairs, and each big-endian pair is one-based. 0x0001 gives 0
        // and 0x0102 = 258 gives 257.
        assertArrayEquals(intArrayOf(0, 257), PagedReadCommand.MarkPoints(byteArrayOf(2, 0, 1, 1, 2, -1, -1)).points())
        assertArrayEquals(IntArray(0), PagedReadCommand.MarkPoints(byteArrayOf(0)).points())
        // The mark reply is judged by its decoded payload: too short or unwritten is refused.
        val marks = PagedReadCommand()
        assertEquals(0.toByte(), marks.parseResponse(codec.encode(byteArrayOf(1, 0, 5))))
        // Status 12 refuses a payload too short to hold a mark, as well as one still
        // 0xFF-unwritten.
        assertEquals(12.toByte(), marks.parseResponse(codec.encode(byteArrayOf(5))))
        assertEquals(12.toByte(), marks.parseResponse(codec.encode(byteArrayOf(-1, -1))))
    }
}
