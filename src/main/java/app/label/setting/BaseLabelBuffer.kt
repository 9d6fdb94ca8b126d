package app.label.setting

import app.setting.BootRegion
import app.setting.SiRegion
import java.nio.ByteBuffer

/**
 * A label's boot region as read from the first REGION_SIZE bytes of its memory. Big-endian:
 *
 *  0..3   type tag ("BTHS" for a BLE label; USB labels carry "UTHS", see HeaderedLabelStorage)
 *  4..5   header suffix (layout version, "V1" or "V2")
 *  6      flags: bit 0 recyclable, bit 1 records carry mark points, bit 2 legacy clock
 *  7      storage mode
 *  8..23  calibration floats: temperature paramA, paramB, humidity paramA, paramB
 *  24     pages in the table, 25 the page written last
 *  28..31 size of the label's memory
 *  32..   page table, 8 bytes an entry: index, page, 0, 0, store address (4)
 *  96     sensor type (0 temperature only, 1 temperature and humidity)
 *  97..104  firmware version text ("V4.1"), 0-padded
 *  105..112 working temperature limits, upper and lower (floats)
 *  113..120 read password, 121..128 write password, text, 0-padded (none when empty)
 *  129..144 label id text, 0-padded
 */
open class BaseLabelBuffer() : BootRegion {

    protected val buffer: ByteBuffer = ByteBuffer.allocate(REGION_SIZE)

    constructor(bytes: ByteArray) : this() {
        load(bytes)
    }

    /** Takes the region's bytes as read from the label. */
    fun load(bytes: ByteArray) {
        buffer.position(0)
        buffer.put(bytes, 0, minOf(bytes.size, REGION_SIZE))
    }

    override fun typeTag(): ByteArray? = buffer.array().copyOfRange(0, 4)

    override fun tempParamA(): Float = buffer.getFloat(8)
    override fun tempParamB(): Float = buffer.getFloat(12)
    override fun humidityParamA(): Float = buffer.getFloat(16)
    override fun humidityParamB(): Float = buffer.getFloat(20)

    override fun getStorageMode(): Byte = buffer.get(7)

    fun isRecyclable(): Boolean = flag(0)

    /** Whether each boot record of a recyclable label is followed by its mark points (32 bytes, not 16). */
    fun records(): Boolean = flag(1)

    fun hasRecords(): Boolean = isRecyclable()

    fun hasLegacyClock(): Boolean = flag(2)

    fun bootRegion(): BootRegion = this

    fun pageTable(): SiRegion = SiRegion(this)

    fun pageCount(): Int = buffer.get(24).toInt() and 0xFF

    fun setPageCount(count: Int) {
        buffer.put(24, count.toByte())
    }

    fun currentPage(): Int = buffer.get(25).toInt() and 0xFF

    fun setCurrentPage(page: Int) {
        buffer.put(25, page.toByte())
    }

    fun pageEntry(slot: Int): SiRegion.PageIndex {
        val at = PAGE_TABLE + slot * 8
        return SiRegion.PageIndex(buffer.get(at), buffer.get(at + 1), buffer.getInt(at + 4))
    }

    fun putPageEntry(slot: Int, pageIndex: SiRegion.PageIndex) {
        val at = PAGE_TABLE + slot * 8
        buffer.put(at, pageIndex.index)
        buffer.put(at + 1, pageIndex.page)
        buffer.putShort(at + 2, 0)
        buffer.putInt(at + 4, pageIndex.storeAddress)
    }

    /** Pages the label has been given a setting in (bit i of byte 26 for page index i). */
    fun isPageUsed(index: Int): Boolean = (buffer.get(26).toInt() shr index) and 1 == 0

    fun memorySize(): Int = buffer.getInt(28)

    fun sensorType(): Int = buffer.get(96).toInt()

    fun firmwareVersion(): String = text(97, 8)

    fun tempWorkLimitUp(): Float = buffer.getFloat(105)

    fun tempWorkLimitDown(): Float = buffer.getFloat(109)

    fun readPassword(): String = text(113, 8)

    fun writePassword(): String = text(121, 8)

    fun labelId(): String = text(129, 16)

    open fun resetHeader() {
        buffer.position(0)
        buffer.put(BLE_TAG)
        buffer.put(getHeaderSuffixV2())
    }

    /** A region that carries a BLE label's tag. */
    open fun isValid(): Boolean = buffer.array().copyOfRange(0, 4).contentEquals(BLE_TAG)

    private fun flag(bit: Int): Boolean = (buffer.get(6).toInt() shr bit) and 1 == 1

    private fun text(at: Int, length: Int): String {
        val bytes = buffer.array().copyOfRange(at, at + length)
        val end = bytes.indexOfFirst { it == 0.toByte() || it == 0xFF.toByte() }.let { if (it < 0) length else it }
        return String(bytes, 0, end, Charsets.US_ASCII)
    }

    companion object {
        const val REGION_SIZE = 256
        const val PAGE_TABLE = 32
        /** Where the first setting page starts, and the size of a page. */
        const val SETTING_ADDRESS = 0x400
        const val PAGE_SIZE = 0x1000

        private val BLE_TAG = "BTHS".toByteArray(Charsets.US_ASCII)

        /** The tag of a BLE label's region, whose settings keep the label's clock times. */
        fun referenceTag(): ByteArray = BLE_TAG.copyOf()

        fun getHeaderSuffixV1(): ByteArray = "V1".toByteArray(Charsets.US_ASCII)

        fun getHeaderSuffixV2(): ByteArray = "V2".toByteArray(Charsets.US_ASCII)
    }
}
