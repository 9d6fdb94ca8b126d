/*
 * Holds one device configuration record as a 1024-byte big-endian buffer whose fields sit at fixed
 * byte offsets, read and written through the private readShort, writeShort, readInt and writeInt
 * helpers. One constructor parses a received record of 175 to 1024 bytes. The other builds a new
 * record around caller-supplied trailing bytes, stamped with the current BCD time. The five flag
 * objects are decoded from the buffer once, at construction, and kept as fields, so their setters
 * change only those fields until getBootBytes or getStopBytes write them back before exporting.
 */
package app.setting

import app.setting.DeviceSettings.BootFlags
import app.setting.DeviceSettings.FileFlags
import app.setting.DeviceSettings.ReportFlags
import app.setting.DeviceSettings.SampleSettings
import app.setting.DeviceSettings.StopFlags
import app.setting.DeviceSettings.TimeFlags
import app.util.file.BcdCodec
import app.util.file.ByteCodec
import app.util.file.Logger
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.UUID
import java.util.zip.DataFormatException

class ThermoSetting: SampleSettings {
    companion object
    private lateinit var flags: FileFlags   /*记录的高级特性位*/
    private lateinit var mode: TimeFlags   /*记录的计时状态标志*/
    private lateinit var limits: StopFlags   /*停止记录的特殊设定位*/
    /**
     * Filled on the first getLabelName call and never refreshed, so later writes to bytes 9..15
     * are not seen; these are the same bytes getSettingTime decodes as BCD.
     */
    private var deviceNo: String? = null  /*文件序列号*/
    private lateinit var buffer: ByteBuffer  /*配置缓冲区*/
    override var storeAddress = 0
    private lateinit var warningType: BootFlags  /*超限提示类型*/
    private lateinit var reportLanguage: ReportFlags  /*报告哪国语言*/
    /**
     * Cached on the first getBootPath call from bytes 21..27, the same bytes getBootTime decodes,
     * and never refreshed afterwards.
     */
    private var serial: String? = null

    /**
     * Offset 171 holds the count of trailing bytes stored from offset 175 onward.
     */
    private fun setAppendLength(length: Short) {
        writeShort(171, length)
    }
    /**
     * Offset 0 holds the record length; getBootBytes exports exactly this many bytes, and the
     * parsing constructor checks it against the input size.
     */
    private fun setTotalLength(length: Short) {
        writeShort(0, length)
    }

    private fun getAppendLength(): Short {
        return readShort(171)
    }

    private fun getTotalLength(): Short {
        return readShort(0)
    }

    /**
     * Writes 1 at offset 2 and -4 (0xFFFC) at offset 4; the builder constructor then decodes that
     * -4 as its FileFlags.
     */
    private fun initHeader() {
        writeShort(2, 1)
        writeShort(4, -4)
    }

    /**
     * setMarkCount only stores an Int, so calling it before the buffer exists is fine. Input of
     * 174 bytes or fewer than 175 fails here, and so does input above 1024 bytes.
     */
    constructor(storeAddr: Int, settingBytes: ByteArray) {
        if (settingBytes.size < 175) {
            throw DataFormatException("THSetting数据不够")
        } else if (settingBytes.size > 1024) {
            throw DataFormatException("THSetting数据溢出")
        }
        setMarkCount(storeAddr) /*预先设置默认存储地址*/
        // Filling with 0xFF first makes every byte past the input read as unwritten, which
        // isReady, getLabelNickname and getBootDelayTime rely on.
        buffer = ByteBuffer.allocate(1024)
        for (i in 0 until 1024) {
            buffer.put(0xFF.toByte())
        }
        buffer.position(0)
        buffer.put(settingBytes)
        // The declared length must be positive and no larger than the input. For example, 200
        // input bytes declaring 180 pass, while a declared 220 throws.
        if (getTotalLength() <= 0) throw ThSettingException( "THSetting是空的")
        if (getTotalLength() > settingBytes.size) throw DataFormatException("THSetting数据不够")
        // These flag objects are snapshots; changing them later affects the buffer only when
        // getBootBytes or getStopBytes writes them back.
        setFlags(FileFlags(readShort(4)))
        setMode(TimeFlags(readShort(6)))
        setLimits(StopFlags((readShort(36))))
        setWarningType(BootFlags(buffer.get(110)))
        setReportLanguage(ReportFlags(buffer.get(113)))

    }
    /**
     * storeAddress keeps its initial 0 here, because setMarkCount is never called. For example, 20
     * append bytes give a total length of 195.
     */
    constructor(appendBytes: ByteArray) {
        val totalLength = 175 + appendBytes.size
        buffer = ByteBuffer.allocate(1024)
        for (i in 0 until 1024) {
            buffer.put(0xFF.toByte())
        }
        setTotalLength(totalLength.toShort())
        buffer.position(8)
        buffer.put(BcdCodec.currentBcdTime())
        setAppendLength(appendBytes.size.toShort())
        setAppendBytes(appendBytes)
        initHeader()
        setFlags(FileFlags(readShort(4)))
        setMode(TimeFlags(readShort(6)))
        setLimits(StopFlags((readShort(36))))
        setWarningType(BootFlags(buffer.get(110)))
        setReportLanguage(ReportFlags(buffer.get(113)))
        markConfigured()
    }
    /**
     * Offset 72 set to 1 marks the record as built locally; the parsing constructor leaves
     * whatever byte arrived.
     */
    fun markConfigured(){
        buffer.position(72)
        buffer.put(1.toByte())
    }
    @JvmName("assignFlags")
    fun setFlags(flags: FileFlags) {
        this.flags = flags
    }

    override fun getStopFlags(): StopFlags {
        return limits
    }

    override fun setMarkCount(markCount: Int) {
        storeAddress = markCount
    }

    override fun getBootTimeFlags(): TimeFlags {
        return mode
    }

    override fun getLabelName(): String {
        if (deviceNo == null) {
            val bytes = ByteArray(7)
            buffer.position(9)
            buffer.get(bytes)
            this.deviceNo = ByteCodec.bytesToString(bytes)
        }
        return deviceNo!!
    }

    override fun getAllowUnderTTime(): Short {
        return readShort(44)
    }

    override fun setMaxTemp(temp: Short) {
        writeShort(38, temp)
    }

    /**
     * The page is the store address divided by 1024; for example, storeAddress 5120 gives page 5.
     * Its 2 bytes and the 4-byte int at offset 56 are converted to text, then the boot time in
     * epoch milliseconds is appended.
     */
    override fun getLabelText(): String {
        val page = (this.getMarkCount() / 1024).toShort()
        val settingSize = this.getSettingSize()
        val pageBytes = ByteCodec.shortToBytes(page)
        val sizeBytes = ByteCodec.intToBytes(settingSize)
        val label = ByteArray(pageBytes.size + sizeBytes.size)
        System.arraycopy(pageBytes, 0, label, 0, pageBytes.size)
        System.arraycopy(sizeBytes, 0, label, pageBytes.size, sizeBytes.size)
        return ByteCodec.bytesToString(label) + this.getBootTime().time.time
    }

    override fun getAllowOverTTime(): Short {
        return readShort(40)
    }

    override fun getAllOutTime(): Short {
        return readShort(54)
    }

    /**
     * A stored length above 849 (1024 minus 175) or at or below 0, including the 0xFFFF of an
     * unwritten field, returns the fixed default text bytes instead.
     */
    override fun getAppendBytes(): ByteArray {
        val length=getAppendLength()
        if (length>849 || length<=0) {
            return "Default Setting".toByteArray();
        }
        // For example, a stored length of 10 reads bytes 175..184.
        val buff=ByteArray(if (length+175 >buffer.capacity()) buffer.capacity()-175 else length.toInt())
        buffer.position(175)
        buffer.get(buff)
        return buff
    }

    /**
     * Bytes 143..144 both 0xFF mean the field was never written and give 0. Otherwise they are
     * read as an unsigned big-endian value, so 0x01 0x2C gives 300.
     */
    override fun getBootDelayTime(): Int {
        buffer.position(143)
        val buff = ByteArray(2)
        buffer.get(buff)
        if (buff[0].toInt() == -1 && buff[1].toInt() == -1)
            return 0
        return (buff[0].toInt() and 0xFF).shl(8) + (buff[1].toInt() and 0xFF)
    }

    override fun getBootTime(): Calendar {
        return  readCalendar(20)
    }

    /**
     * Unlike getBootDelayTime there is no unwritten check, so 0xFF 0xFF here gives 65535.
     */
    override fun getDelayTime(): Int {
        buffer.position(16)
        val buff = ByteArray(2)
        buffer.get(buff)
        return (buff[0].toInt() and 0xFF).shl(8) + (buff[1].toInt() and 0xFF)
    }

    override fun getMaxHumidity(): Short {
        return this.readShort(46)
    }

    override fun getMaxTemp(): Short {
        return this.readShort(38)
    }

    override fun getMinHumidity(): Short {
        return this.readShort(50)
    }

    override fun getMinTemp(): Short {
        return this.readShort(42)
    }

    override fun getReportLanguage(): ReportFlags {
        return reportLanguage
    }

    override fun getSettingTime(): Calendar {
        return readCalendar(8)
    }

    override fun getWarningDelay(): Short {
        return readShort(111)
    }

    override fun getWarningType(): BootFlags {
        return warningType
    }

    override fun getMarkCount(): Int {
        return this.storeAddress
    }

    override fun setAllowUnderTTime(time: Short) {
        // Shares offset 44 with getAllowUnderTTime.
        writeShort(44, time)
    }

    override fun getChecksum(): Int {
        return 4
    }

    override fun getAllowUnderHTime(): Short {
        return readShort(52)
    }

    override fun getFileFlags(): FileFlags {
        return flags
    }

    /**
     * Returns the whole 1024-byte backing array, not just the total length, so the caller shares
     * the buffer's storage.
     */
    override fun getStopBytes(): ByteArray {
        writeShort(4, getFileFlags().toShort())
        writeShort(6, getBootTimeFlags().toShort())
        writeShort(36, getStopFlags().toShort())
        buffer.position(110)
        buffer.put(getWarningType().toByte())
        buffer.position(113)
        buffer.put(getReportLanguage().toByte())
        return buffer.array()
    }

    fun setLimits(limits: StopFlags) {
        this.limits = limits
    }

    override fun getSettingSize(): Int {
        return readInt(56)
    }

    /**
     * Byte 141, right after the 27-byte label at 114..140, is widened to a short and tested as a
     * FileFlags.
     */
    override fun isStopped(): Boolean {
        val flag = buffer.get(141)
        return   FileFlags(flag.toShort()).isFinal()
    }

    override fun setAllOutTime(time: Short) {
        writeShort(54, time)
    }

    /**
     * Bytes longer than 849 do not fit after offset 175, and the put throws
     * BufferOverflowException after both lengths are already written. With empty input, only the
     * lengths are reset and old trailing bytes remain in the buffer.
     */
    @Synchronized
    override fun setAppendBytes(bytes: ByteArray) {
        if(bytes.isNotEmpty()){
            setTotalLength((175 + bytes.size).toShort())
            setAppendLength(bytes.size.toShort())
            buffer.position(175)
            buffer.put(bytes)
        }else{
            setTotalLength(175.toShort())
            setAppendLength(0.toShort())
        }
    }

    override fun setBootDelayTime(value: Int) {
        writeShort(143, value.toShort())
    }

    /**
     * The UUID text is 36 ASCII characters, filling offsets 74..109 just before the warning-type
     * byte at 110.
     */
    override fun setConfigId(uuid: UUID) {
        buffer.position(74)
        Logger.log("uuid.toString().toByteArray() size= " + uuid.toString().toByteArray().size)
        buffer.put(uuid.toString().toByteArray())
    }

    /**
     * Null or empty names leave the field untouched. The encoded text is cut to 27 bytes or
     * zero-padded to 27, so a name once written never reads back as all 0xFF.
     */
    override fun setLabelName(name: String?) {
        if (name != null && name.isNotEmpty()) {
            buffer.position(114)
            val bytes = ByteCodec.encodeText(name)
            if (bytes != null) {
                val result = ByteArray(27)
                System.arraycopy(bytes, 0, result, 0, if (bytes.size > 27) 27 else bytes.size)
                buffer.put(result)
            }
        }
    }

    /**
     * Occupies offsets 64..67 as a big-endian int.
     */
    override fun setMaxSample(maxSample: Int) {
        writeInt(64, maxSample)
    }

    override fun setSampleInterval(interval: Short) {
        writeShort(18, interval)
    }

    override fun setWarningDelay(value: Short) {
        writeShort(111, value)
    }

    fun setMode(mode: TimeFlags) {
        this.mode = mode
    }

    override fun setAllowOverTTime(time: Short) {
        writeShort(40, time)
    }

    override fun setAllowOverHTime(time: Short) {
        writeShort(48, time)
    }

    override fun setMinTemp(temp: Short) {
        writeShort(42, temp)
    }

    override fun getConfigId(): UUID {
        val result = ByteArray(36)
        buffer.position(74)
        buffer.get(result)
        // Parses the stored text; text that does not parse, such as an all-0xff field, gives a
        // name-based UUID from the raw bytes.
        return try { UUID.fromString(String(result)) } catch (e: IllegalArgumentException) { UUID.nameUUIDFromBytes(result) }
    }

    override fun setAllowUnderHTime(time: Short) {
        writeShort(52, time)
    }

    override fun getAllowOverHTime(): Short {
        return  readShort(48)
    }

    /**
     * True only while the seven boot-time bytes 21..27 are still all 0xFF, meaning no boot time
     * has been stored.
     */
    override fun isReady(): Boolean {
        val result = ByteArray(7)
        buffer.position(21)
        buffer.get(result)
        val same = byteArrayOf(0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte()
        )
        return  result.contentEquals(same)

    }

    override fun getSampleInterval(): Short {
        return readShort(18)
    }

    override fun getBootPath(): String {
        if (serial == null) {
            val src = ByteArray(7)
            buffer.position(21)
            buffer.get(src)
            serial = ByteCodec.bytesToString(src)
        }
        return  serial!!
    }

    /**
     * Exports only the first total-length bytes, so trailing buffer content past that length is
     * left out.
     */
    override fun getBootBytes(): ByteArray {
        writeShort(4, getFileFlags().toShort())
        writeShort(6, getBootTimeFlags().toShort())
        writeShort(36, getStopFlags().toShort())
        buffer.position(110)
        buffer.put(getWarningType().toByte())
        buffer.position(113)
        buffer.put(getReportLanguage().toByte())
        val buf = ByteArray(getTotalLength().toInt())
        buffer.position(0)
        buffer.get(buf)
        return buf
    }

    /**
     * An all-0xFF label area means no name was ever set and gives null rather than decoded filler.
     */
    override fun getLabelNickname(): String? {
        val none = ByteArray(27) { -1 }
        val buf = ByteArray(27)
        buffer.position(114)
        buffer.get(buf)
        if (none.contentEquals(buf)) {
            return null
        } else {
            return ByteCodec.decodeText(buf)
        }

    }

    private fun readInt(position: Int): Int {
        return this.buffer.getInt(position)
    }

    /**
     * Skips the byte at position and decodes the next seven BCD bytes; getSettingTime therefore
     * reads 9..15 and getBootTime reads 21..27.
     */
    private fun readCalendar(position: Int): Calendar {
        val buf = ByteArray(7)
        buffer.position(position + 1)
        buffer.get(buf)
        return  BcdCodec.bcd2CalendarGMT8(buf)
    }

    fun setWarningType(warningType: BootFlags) {
        this.warningType = warningType
    }

    fun setReportLanguage(reportLanguage: ReportFlags) {
        this.reportLanguage = reportLanguage
    }

    /**
     * Absolute puts and gets leave the buffer position unchanged; every relative access in this
     * class sets the position itself first.
     */
    private fun writeShort(position: Int, num: Short) {
        buffer.putShort(position, num)
    }
    private fun readShort(position: Int): Short {
        return buffer.getShort(position)
    }

    private fun writeInt(position: Int, num: Int) {
        buffer.putInt(position, num)
    }

    override fun setMinHumidity(humidity: Short) {
        writeShort(50, humidity)
    }

    /**
     * Writes the same int at offset 56 that getSettingSize and getLabelText read.
     */
    override fun setDelay(address: Int) {
        writeInt(56, address)
    }

    override fun setDelayTime(time: Short) {
        writeShort(16, time)
    }

    override fun setMaxHumidity(humidity: Short) {
        writeShort(46, humidity)
    }
}
