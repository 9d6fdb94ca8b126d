/*
 * Wraps a fixed-capacity, 0xff-filled ByteBuffer holding a binary settings record and exposes its
 * fields as big-endian values at fixed byte offsets, with appended bytes starting at offset 184.
 * One constructor parses stored bytes and checks the length header at offset 0; the other builds a
 * new record from append bytes, a file type and the current time from BcdCodec at offset 8. The
 * six flag objects are decoded once at construction and written back to their offsets only by
 * getStopBytes and getBootBytes. Several methods move the buffer's shared position, so readers use
 * absolute offsets or set the position first.
 */
package app.setting

import app.setting.DeviceSettings.BootFlags
import app.setting.DeviceSettings.CacheMode
import app.setting.DeviceSettings.DelayFlags
import app.setting.DeviceSettings.FileFlags
import app.setting.DeviceSettings.ReportCfType
import app.setting.DeviceSettings.ReportFlags
import app.setting.DeviceSettings.StopFlags
import app.setting.DeviceSettings.TimeFlags
import app.util.buffer.BootTimeParser
import app.util.file.BcdCodec
import app.util.file.ByteCodec
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Calendar
import java.util.UUID
import java.util.zip.DataFormatException

open class ThSetting : DeviceSettings.ReportSettings {
	private var shortName: String? = null
	private var serialName: String? = null
	final override var storeAddress: Int = 0
		private set
	private var buffer: ByteBuffer
	private val bootTimeFlags: TimeFlags
	private val fileFlags: FileFlags
	private val stopFlags: StopFlags
	private val warningType: BootFlags
	private val reportLanguage: ReportFlags
	private val delayFlags: DelayFlags

	/**
	 * Rejects input shorter than 184 bytes or longer than settingMaxSize, then checks the header
	 * length: 200 bytes with a header of 184 pass, while a header of 250 or of 0 throws.
	 */
	constructor(storeAddr: Int, settingBytes: ByteArray, settingMaxSize: Int = 1024) {
		val n = settingBytes.size
		if (n < 184) throw DataFormatException("THSetting\u6570\u636e\u4e0d\u591f, " + n)
		if (n > settingMaxSize) throw DataFormatException("THSetting\u6570\u636e\u6ea2\u51fa, " + n)
		storeAddress = storeAddr
		buffer = ByteBuffer.allocate(settingMaxSize)
		// Prefilling with 0xff makes every byte past settingBytes read as 0xff, which isReady and
		// getLabelNickname treat as unset.
		for (i in 0 until settingMaxSize) {
			buffer.put(0xff.toByte())
		}
		buffer.position(0)
		buffer.put(settingBytes)
		if (getTotalLength() <= 0) throw ThSettingException("THSetting\u662f\u7a7a\u7684, " + getTotalLength())
		if (getTotalLength() > n) throw DataFormatException("THSetting\u6570\u636e\u4e0d\u591f, " + n)
		fileFlags = FileFlags(readShort(4))
		bootTimeFlags = TimeFlags(readShort(6))
		stopFlags = StopFlags((readShort(36)))
		warningType = BootFlags(buffer[60])
		reportLanguage = ReportFlags(buffer[63])
		delayFlags = DelayFlags(buffer[64])
	}

	/**
	 * Append bytes must fit in settingMaxSize minus 184, or the put in setAppendBytes overflows
	 * the buffer.
	 */
	constructor(appendBytes: ByteArray, fileType: Short, settingMaxSize: Int = 1024) {
		val totalLength = 184 + appendBytes.size
		buffer = ByteBuffer.allocate(settingMaxSize)
		for (i in 0 until settingMaxSize) {
			buffer.put(0xff.toByte())
		}
		setTotalLength(totalLength.toShort())
		buffer.position(8)
		buffer.put(BcdCodec.currentTime())
		setAppendLength(appendBytes.size.toShort())
		setAppendBytes(appendBytes)
		this.writeShort(2, fileType)
		// 0xfffc sets every bit of the 16-bit file flags except the two lowest.
		val fileFlagBits = (0xfffc and 0xffff).toShort()
		this.writeShort(4, fileFlagBits)
		fileFlags = FileFlags(readShort(4))
		bootTimeFlags = TimeFlags(readShort(6))
		stopFlags = StopFlags((readShort(36)))
		warningType = BootFlags(buffer[60])
		reportLanguage = ReportFlags(buffer[63])
		delayFlags = DelayFlags(buffer[64])
	}

	private fun setAppendLength(length: Short) {
		writeShort(180, length)
	}

	private fun getAppendLength(): Short {
		return this.readShort(180)
	}

	override fun setReportCFType(value: ReportCfType) {
		buffer.put(134, value.code())
	}

	/**
	 * Only storeAddress changes; the buffer is untouched.
	 */
	final override fun setMarkCount(markCount: Int) {
		storeAddress = markCount
	}

	final override fun getBootTimeFlags(): TimeFlags = bootTimeFlags

	/**
	 * The hex of the 7 bytes at offset 9 is cached on first call, so later writes there are not
	 * reflected.
	 */
	override fun getLabelName(): String {
			if (shortName == null) {
				val bytes = ByteArray(7)
				buffer.position(9)
				buffer[bytes]
				shortName = ByteCodec.bytesToHex(bytes)
			}
			return shortName!!
		}

	override fun getAllowUnderTTime(): Short {
		return this.readShort(44)
	}

	final override fun getReportFlags(): DelayFlags = delayFlags

	override fun getLabelText(): String {
		// Integer division by 1024: a storeAddress of 5000 contributes 4. The boot time's epoch
		// milliseconds are appended in decimal after the hex.
		var bytes = ByteCodec.shortToBytes((storeAddress / 1024).toShort())
		bytes += ByteCodec.intToBytes(getSettingSize())
		return ByteCodec.bytesToHex(bytes) + getBootTime().time.time
	}

	override fun getAllOutTime(): Short {
		return this.readShort(54)
	}

	override fun getAppendBytes(): ByteArray {
		val length = getAppendLength().toInt()

		if (length <= 840 && length > 0) {
			// Copies at most the bytes between offset 184 and capacity; with capacity 1024 a
			// length of 840 ends exactly at 1024 and is copied whole. Lengths of 0, negative or
			// above 840 yield the default text instead.
			val copyLength = if ((184 + length) > buffer.capacity()) {
				(buffer.capacity() - 184)
			} else {
				length
			}
			val bytes = ByteArray(copyLength)
			buffer.position(184)
			buffer[bytes]
			return bytes
		}
		return "Default Setting".toByteArray()
	}

	override fun getBootDelayTime(): Int {
		buffer.position(132)
		val buf = ByteArray(2)
		buffer[buf]

		// An erased 0xffff reads as 0; otherwise bytes 0x01 0x2C give 300 as an unsigned
		// big-endian value.
		if (buf[0] == 0xff.toByte() && buf[1] == 0xff.toByte()) return 0
		return (buf[0].toInt() and 0x0000ff) shl 8 shl 0 or (buf[1].toInt() and 0x0000ff shl 0)
	}

	override fun getBootTime(): Calendar = readCalendar(20)

	override fun getDelayTime(): Int {
		buffer.position(16)
		val buf = ByteArray(2)
		buffer[buf]
		// No erased check here, so 0xffff gives 65535.
		return (buf[0].toInt() and 0x0000ff) shl 8 shl 0 or (buf[1].toInt() and 0x0000ff shl 0)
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

	override fun getReportCFType(): ReportCfType {
		val next = buffer.get(134)
		var tempFlag = ReportCfType.REPORT_CENTIGRADE
		if (next == tempFlag.code()) return tempFlag
		tempFlag = ReportCfType.REPORT_FAHRENHEIT
		if (next == tempFlag.code()) return tempFlag
		tempFlag = ReportCfType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
		if (next == tempFlag.code()) return tempFlag

		// Unknown codes fall back to centigrade.
		return ReportCfType.REPORT_CENTIGRADE
	}

	final override fun getReportLanguage(): ReportFlags {
		return reportLanguage
	}

	override fun getReportTimeZone(): Short {
		val get = buffer.get(135)
		// An erased byte 0xff yields 8.
		if (get == 0xff.toByte()) return 8
		var zone: Short = get.toShort()
		if (get > 0) return zone

		// Zero and high-bit bytes land here: the low nibble is negated, with nibble 0x0f read as
		// 0, so 0x85 gives -5 and 0x8f gives 0.
		zone = (get.toInt() and 0x0f).toByte().toShort()
		if (zone == 0x0f.toShort()) zone = 0
		zone = (zone * -1).toShort()
		return zone
	}

	override fun getSettingTime(): Calendar = readCalendar(8)

	override fun getWarningDelay(): Short {
		return this.readShort(61)
	}

	final override fun getWarningType(): BootFlags {
		return warningType
	}

	override fun setAllowUnderTTime(time: Short) {
		writeShort(44, time)
	}

	override fun isOneOffLabel(): Boolean {
		return buffer.get(136) == CacheMode.SINGLE.code()
	}

	fun setTotalLength(length: Short) {
		writeShort(0, length)
	}

	override fun getChecksum(): Int {
		return 4
	}

	override fun getAllowUnderHTime(): Short = readShort(52)

	final override fun getFileFlags(): FileFlags {
		return fileFlags
	}

	/**
	 * Writes the cached flags back to offsets 4, 6, 36, 60, 63 and 64, then returns the backing
	 * array itself across its full capacity, so callers comparing it also compare bytes past the
	 * total length and see later writes.
	 */
	override fun getStopBytes(): ByteArray {
		this.writeShort(4, fileFlags.value())
		this.writeShort(6, bootTimeFlags.value())
		this.writeShort(36, stopFlags.value())
		buffer.position(60)
		buffer.put(warningType.value())
		buffer.position(63)
		buffer.put(reportLanguage.value())
		buffer.position(64)
		buffer.put(delayFlags.value())
		return buffer.array()
	}

	final override fun getStopFlags(): StopFlags {
		return stopFlags
	}

	override fun getSettingSize(): Int = readInt(56)

	override fun isStopped(): Boolean {
			val get = buffer.get(130)
			// The byte at 130 is sign-extended to a Short, so 0x80 becomes 0xFF80 before isFinal
			// checks it.
			val stopflag = FileFlags(get.toShort())

			return stopflag.isFinal()
		}

	override fun setAllOutTime(time: Short) {
		writeShort(54, time)
	}

	@Synchronized
	final override fun setAppendBytes(bytes: ByteArray) {
		if (bytes.size > 0) {
			val totalLength = (184 + bytes.size).toShort()
			setTotalLength(totalLength)
			val length = bytes.size.toShort()
			setAppendLength(length)
			buffer.position(184)
			buffer.put(bytes)
		} else {
			// Resetting to an empty append leaves the old bytes after 184 in place; getAppendBytes
			// then returns the default text because the length is 0.
			setTotalLength(184)
			setAppendLength(0)
		}
	}

	override fun setBootDelayTime(value: Int) {
		writeShort(132, value.toShort())
	}

	override fun setConfigId(uuid: UUID) {
		buffer.position(94)
		// A UUID string is 36 characters, matching the 36 bytes getConfigId reads back from offset
		// 94.
		buffer.put(uuid.toString().toByteArray(Charset.defaultCharset()))
	}

	override fun setLabelName(name: String?) {
		if (name != null && 0 < name.length) {
			buffer.position(67)
			val bytes: ByteArray? = ByteCodec.stringToBytes(name)
			if (bytes != null) {
				val sectionBytes = ByteArray(27)
				// The name is truncated to 27 bytes or zero-padded, so after any set
				// getLabelNickname no longer returns null.
				System.arraycopy(bytes, 0, sectionBytes, 0, if (bytes.size <= 27)
					bytes.size
				else
					27
				)
				buffer.put(sectionBytes)
			}
		}
	}

	override fun setOneOffLabel(value: Boolean) {
		val code = if (value)
			CacheMode.SINGLE.code()
		else
			CacheMode.REUSABLE.code()

		buffer.put(136, code)
	}

	override fun setReportTimeZone(value: Short) {
		var timeZoneVal: Byte
		// Non-negative zones keep only the low nibble, so 20 is stored as 4; negative ones store
		// 0x80 plus the absolute nibble, so -5 becomes 0x85, which getReportTimeZone reads back as
		// -5.
		if (0 <= value) {
			timeZoneVal = (value.toInt() and 0x0f).toByte()
		} else {
			timeZoneVal = value.toByte()
			timeZoneVal = (timeZoneVal * -1).toByte()     // negative abs
			timeZoneVal = (0x00000080 or (timeZoneVal.toInt() and 0x0000000f)).toByte()         // high bit flags a negative zone
		}
		buffer.put(135, timeZoneVal)
	}

	override fun setSampleInterval(interval: Short) {
		writeShort(18, interval)
	}

	override fun setWarningDelay(value: Short) {
		writeShort(61, value)
	}

	protected fun buffer(): ByteBuffer {
		return buffer
	}

	fun getTotalLength(): Short {
		return this.readShort(0)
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

	override fun setMaxTemp(temp: Short) {
		writeShort(38, temp)
	}

	override fun getConfigId(): UUID {
			val configId: UUID

			val buf = ByteArray(36)
			buffer.position(94)
			buffer[buf]
			try {
				configId = UUID.fromString(String(buf, Charset.defaultCharset()))
			}
			catch (e: Exception) {
				// Unparseable bytes, such as an unwritten all-0xff field, give a name-based UUID
				// of the raw bytes instead of throwing.
				return UUID.nameUUIDFromBytes(buf)
			}

			return configId
		}

	override fun setAllowUnderHTime(time: Short) {
		writeShort(52, time)
	}

	override fun getAllowOverHTime(): Short {
		return this.readShort(48)
	}

	override fun isReady(): Boolean {
			var bytes = ByteArray(7)
			buffer.position(21)
			buffer.get(bytes)

			// Ready means the 7 bytes at offset 21 are still all 0xff; getBootPath reads the same
			// bytes as hex.
			return Arrays.equals(
				bytes, byteArrayOf(
					0xff.toByte(),
					0xff.toByte(),
					0xff.toByte(),
					0xff.toByte(),
					0xff.toByte(),
					0xff.toByte(),
					0xff.toByte()
				)
			)
		}

	override fun getSampleInterval(): Short {
		return this.readShort(18)
	}

	override fun getBootPath(): String {
			// Cached on first call like getLabelName.
			if (serialName == null) {
				var bytes = ByteArray(7)
				buffer.position(21)
				buffer[bytes]
				serialName = ByteCodec.bytesToHex(bytes)
			}
			return serialName!!
		}

	override fun getAllowOverTTime(): Short {
		return this.readShort(40)
	}

	override fun getBootBytes(): ByteArray {
			this.writeShort(4, fileFlags.value())
			this.writeShort(6, bootTimeFlags.value())
			this.writeShort(36, stopFlags.value())
			buffer.position(60)
			buffer.put(warningType.value())
			buffer.position(63)
			buffer.put(reportLanguage.value())
			buffer.position(64)
			buffer.put(delayFlags.value())

			// Unlike getStopBytes, returns a copy of only the first getTotalLength bytes.
			val result = ByteArray(getTotalLength().toInt())
			buffer.position(0)
			buffer.get(result)
			return result
		}

	protected fun readInt(position: Int): Int {
		return buffer.getInt(position)
	}

	protected fun readShort(position: Int): Short {
		return buffer.getShort(position)
	}

	protected fun readLong(position: Int): Long {
		return buffer.getLong(position)
	}

	override fun getLabelNickname(): String? {
		var bytes = ByteArray(27)
		for (i in 0..26) {
			bytes[i] = 0xff.toByte()
		}
		var nameBytes = ByteArray(27)
		buffer.position(67)
		buffer[nameBytes]
		// All 27 bytes still 0xff means no name was written.
		if (Arrays.equals(bytes, nameBytes)) {
			return null
		}
		return ByteCodec.decodeText(nameBytes)
	}

	protected fun readCalendar(position: Int): Calendar {
		return BootTimeParser.parseTime(buffer, position)
	}

	protected fun writeShort(position: Int, num: Short) {
		this.buffer.putShort(position, num)
	}

	protected fun writeInt(position: Int, num: Int) {
		this.buffer.putInt(position, num)
	}

	override fun setMaxHumidity(humidity: Short) {
		writeShort(46, humidity)
	}

	override fun setDelay(delay: Int) {
		// Writes offset 56, the same int getSettingSize reads.
		writeInt(56, delay)
	}

	override fun setDelayTime(time: Short) {
		writeShort(16, time)
	}

	override fun setMinHumidity(humidity: Short) {
		writeShort(50, humidity)
	}

	companion object
}
