/*
 * Builds USB mass-storage CBW packets for checksummed commands and for READ(10)/WRITE(10)
 * transfers, and checks the 13-byte CSW that answers them. Each packet gets a new tag kept in
 * cbwTag, and parseResponse accepts only a CSW echoing the latest tag, so a reply must be checked
 * before another packet is built. Retries, timeout and delay come from the wrapped protocol.
 */
package app.chunk

import app.protocol.BaseProtocol
import app.protocol.Codec
import app.util.file.ByteCodec
import app.util.file.Logger
import java.util.Arrays
import kotlin.random.Random

/**
 * 构造 USB 大容量存储 CBW 指令并校验 CSW 响应
 */
class CbwCommandBuilder(private val mProtocol: BaseProtocol) : Codec {
    /**
     * Holds only the most recent tag; parseResponse throws if no packet has been built yet, since
     * the property is lateinit.
     */
    lateinit var cbwTag: ByteArray

    /**
     * Drops the last byte of a reply; one byte or none yields an empty array.
     */
    override fun encode(data: ByteArray) =
            if (data.size <= 1) ByteArray(0) else trimLastByte(data)

    /**
     * Flag 0x00 marks a host-to-device transfer; 2 chunks declare 1024 bytes.
     */
    fun buildWrite10Packet(write10Cmd: ByteArray, chunkCount: Int): ByteArray =
            newCbwHeader() + ByteCodec.toIntBytes(chunkCount * SECTOR_SIZE) + 0x00
            .toByte() + 0x00.toByte() + write10Cmd.size.toByte() + write10Cmd

    /**
     * The tag comes from a Random seeded with the current time, so two headers built in the same
     * millisecond share a tag.
     */
    private fun newCbwHeader() = byteArrayOf(0x55, 0x53, 0x42, 0x43) + ByteCodec.toHighIntBytes(
            Random(System.currentTimeMillis()).nextInt()
    ).also {
        cbwTag = it
    }

    /**
     * 校验 CSW 响应：0 成功，1 失败，2 设备执行错误
     */
    override fun parseResponse(response: ByteArray): Byte {
        // Offsets: tag 4–7, residue 8–11, status 12; bytes 0–3 are not compared.
        if (response.size < 13) {
            Logger.warn("响应数据长度不足，<13bytes")
            return 1
        } else {
            val cswTag = response.copyOfRange(4, 8)
            if (!Arrays.equals(cswTag, cbwTag)) {
                Logger.debug(
                        "不是当前指令的响应，状态码分别是：",
                        listOf(cswTag, cbwTag)
                )
                return 1
            } else {
                val residueCode =
                        ByteCodec.toInt(response.copyOfRange(8, 12))
                if (residueCode != 0) {
                    Logger.warn("数据发送不完整, residue= $residueCode")
                    return 1
                } else {
                    if (response[12] != 0x0.toByte()) {
                        //status
                        Logger.warn("设备命令执行失败或其他错误, response[12]=${response[12]}")
                        return 2
                    }
                }
            }
        }
        return 0
    }

    // The CBW carries no retries, timeout or delay of its own; the command it wraps does.
    override fun getRetries(): Int = mProtocol.getRetries()

    override fun decode(data: ByteArray): ByteArray? = encode(data)

    override fun getTimeout(): Int = mProtocol.timeout

    override fun getDelay(): Int = mProtocol.getDelay()

    fun buildRead10Packet(read10Cmd: ByteArray, chunkCount: Int): ByteArray =
            newCbwHeader() + ByteCodec.toIntBytes(chunkCount * SECTOR_SIZE) + 0x80
            .toByte() + 0x00.toByte() + read10Cmd.size.toByte() + read10Cmd


    private fun trimLastByte(data: ByteArray) =
            data.copyOfRange(0, data.size - 1)

    fun buildCommand(normalCmd: ByteArray, responseLength: Int): ByteArray {
        val command = (normalCmd + checksum(normalCmd))
        // Layout: header, 4-byte transfer length, flag 0x80 (device to host), LUN 0, command
        // length, command; for 02 71 04 the checksum is 0x77 and the length 4.
        return newCbwHeader() + ByteCodec.toIntBytes(responseLength) + 0x80
        .toByte() + 0x00.toByte() + command.size.toByte() + command
    }

    /**
     * Sums signed bytes and keeps the low 8 bits, which equals the unsigned sum mod 256, e.g. FF +
     * 02 gives 01.
     */
    private fun checksum(cmd: ByteArray): Byte {
        var sum = 0
        for (b in cmd) {
            sum += b.toInt()
        }
        return (sum and 0xFF).toByte()
    }

    companion object {
        private const val SECTOR_SIZE = 512 //一个扇区是512字节
    }
}
