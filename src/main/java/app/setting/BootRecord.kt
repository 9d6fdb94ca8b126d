/*
 * Parses a boot record from a ByteBuffer and ties it to a per-record data file. The constructor
 * reads only absolute offsets, so the buffer's position does not matter. saveRecord picks the file
 * and, given a cached record, may replace it when the device's start address has moved past the
 * cached one. The file setter copies the file length into cachedSize, which saveRecord reads right
 * after assigning.
 */
package app.setting

import g.CachedRecord
import app.util.buffer.BootTimeParser
import app.label.DataFileResolver
import app.label.setting.LabelSettingRecycleImpl
import app.command.PagedReadCommand
import app.util.file.FileUtils
import app.util.file.Logger
import java.io.File
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Date

class BootRecord(buffer: ByteBuffer, delayTime: Int = 0): DeviceSettings.Record {
    /**
     * Starts as the signed byte at offset 0, so 0xFF gives -1; the init block replaces it with a
     * mark point count when the buffer holds more than 16 bytes.
     */
    override var sn = buffer.get(0).toInt()

    override lateinit var bootTime: Calendar
        private set

    override var startAddr: Int = -1
        private set

    override var serial: Int = 0
        private set

    override val isValid: Boolean
        get() = valid

    override val isNone: Boolean
        get() = serial == -1

    override val serialOrNull: Int?
        get() = if (isNone) null else serial

    /**
     * Compares an Int with an Int?: when serial is -1, serialOrNull is null and this is false;
     * startAddr 4096 with serial 4096 gives true.
     */
    override val isCurrent
        get() = startAddr == serialOrNull

    override var file: File? = null
        set(value) {
            field = value
            value?.apply {
                cachedSize = length().toInt()
                Logger.info("cachedAmount:$cachedSize")
            }
        }

    private var valid = false

    //已缓存文件大小，不含之后的新增数据
    var cachedSize: Int = 0
        private set

    override var markPoints: IntArray = intArrayOf()

    /**
     * Start address plus the file's current length, e.g. 1024 + 500 = 1524; without a file it is
     * the start address alone.
     */
    override val size
        get() = file?.length()?.toInt()?.run { startAddr + this } ?: startAddr

    init {
        val initTime = BootTimeParser.parseTime(buffer, 0)
        bootTime = Calendar.getInstance().apply {
            // delayTime is scaled by 60000 ms, so it is taken as minutes: 5 shifts the parsed time
            // by 300000 ms.
            time = Date(initTime.time.time + delayTime * 60000L)
        }
        startAddr = buffer.getInt(8)
        serial = buffer.getInt(12)
        // Bytes 0..7 must not all be zero and the start address read at offset 8 must be positive.
        valid = buffer.getLong(0) != 0L && startAddr > 0

        if (buffer.capacity() > 16) {
            sn = PagedReadCommand.MarkPoints(
                BootTimeParser.slice(buffer, 16, 16).array(), false
            ).pointCount()
        }
    }

    override fun saveRecord(labelSetting: LabelSettingRecycleImpl, cached: CachedRecord?) {
        if (sn < 0) return

        val id = labelSetting.getLabel().getId()
        val settingFileName = labelSetting.requireThSetting().getDataFileName()
        val recordFileName = settingFileName + "_" + sn
        // Assigning the file first also sets cachedSize from whatever is already on disk, so the
        // zero check below means that file is missing or empty.
        file = DataFileResolver.recordFile(id, settingFileName, recordFileName)
        Logger.info("record file path:${file?.path}")
        cached ?: return // 没有缓存，无需处理

        if (cachedSize == 0) return // 缓存文件不存在，无需处理

        val cachedStartAddr = cached.startAddr()
        if (startAddr == cached.startAddr()) return  // 被缓存内容和当前记录一致，无需处理

        // Only a larger device start address replaces the file; the second assignment resets
        // cachedSize to the new file's length.
        if (startAddr > cachedStartAddr) { // 缓存的记录已被设备覆盖
            file?.apply { FileUtils.deleteFile(this) }
            file = DataFileResolver.newRecordFile(id, recordFileName)
            Logger.info("缓存的Record被设备覆盖，当前数据开始地址：$startAddr, 缓存的数据开始地址：$cachedStartAddr")
        }
    }

    companion object BootRecordFactory {
        // 空数据模型，全部字节为0xFF
        fun createEmpty(): BootRecord {
            // serial reads -1, so isNone is true and serialOrNull is null; the 32-byte capacity
            // also sends bytes 16..31 through the mark point parse.
            val bytes = ByteBuffer.allocate(32).apply {
                position(0)
                put(
                    byteArrayOf(
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),

                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte()
                    )
                )
            }
            return BootRecord(bytes) // Valid False
        }
    }
}
