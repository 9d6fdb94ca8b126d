package app.setting

import app.setting.ThSettingInterface.RecordsHolder
import app.setting.DeviceSettings.Record
import app.util.buffer.BootTimeParser
import app.util.file.Logger
import java.nio.ByteBuffer
import java.util.zip.DataFormatException

/**
 * Uses a 4096-byte buffer; records start right after the setting's total length.
 */
class ThSettingRecords(storeAddr: Int, settingBytes: ByteArray, isRecordContainMark: Boolean) :
	ThSetting(storeAddr, settingBytes, 4096),
	RecordsHolder {
	private val records: ArrayList<Record> = ArrayList()

	init {
		this.loadRecords(settingBytes.size, isRecordContainMark)
	}

	private fun loadRecords(loadedCount: Int, isRecordContainMark: Boolean) {
		val delay = getDelayTime()

		// A one-off label yields one 16-byte record: 8 bytes from offset 20, 4 from offset 56,
		// then four 0xff bytes.
		if (isOneOffLabel()) {
			val head = ByteArray(8)
			buffer().position(20)
			buffer().get(head)
			val last = ByteArray(4)
			buffer().position(56)
			buffer().get(last)
			val subBuffer = ByteBuffer.allocate(16)
			subBuffer.put(head)
			subBuffer.put(last)
			subBuffer.put(byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte()))
			records.add(BootRecord(subBuffer, delay))
		} else {
			var i = 0
			val totalLength = getTotalLength().toInt()
			val capability = buffer().capacity()
			var recordLength = RECORD_SIZE
			if (isRecordContainMark) {
				// Records that carry a mark take 32 bytes instead of 16.
				recordLength = 32
			}

			Logger.log("capability: $capability, recordLength: $recordLength, isRecordContainMark: $isRecordContainMark")

			// the checked cursor moves to each record slot before it is checked
			var start = totalLength
			// Stops at an erased 0xff marker or when a record would pass the buffer capacity. A
			// zeroed marker is skipped.
			while (true) {
				/* check record cursor */
				start = totalLength + i * recordLength
				val flags = checkRecordAt(start)
				if (flags.first) {
					val end = start + recordLength
					/* allow read record */
					if (end <= capability) {
						// A record inside capacity but past the loaded bytes throws. For example,
						// total length 200, i 3 and length 32 end at 328, which must not exceed
						// settingBytes.size.
						if (end > loadedCount) {
							throw DataFormatException("THSetting\u6570\u636e\u4e0d\u591f, loadedCount:$loadedCount, record destinationPosition:$end")
						}
						val subBuffer = BootTimeParser.slice(buffer(), start, recordLength)
						if (BootTimeParser.hasData(subBuffer)) {
							val record = BootRecord(subBuffer, delay)
							records.add(record)
							Logger.dump("subBuffer length:" + subBuffer.capacity() + ",record.isValid:" + record.isValid + ",", subBuffer.array())
						} else {
							Logger.log("subBuffer is empty")
						}
						i++
						continue
					}
				} else if (flags.second) {
					i++
					continue
				}
				Logger.log("Records length:${records.size}")
				return
			}
		}
	}

	private fun checkRecordAt(position: Int): Pair<Boolean, Boolean> {
		if (position + 8 > buffer().capacity()) return Pair(false, false) // past the buffer: no more records
		val marker = readLong(position) // first 8 bytes at the cursor
		if (marker == 0x0L) return Pair(false, true)           // zeroed: keep scanning
		if (marker == -0x1L) return Pair(false, false)              // erased: no more records
		return Pair(true, true)                                     // record present
	}

	override fun getRecords(): List<Record> {
		return records
	}

	/* override accessors */
	override fun isReady(): Boolean = 0 >= records.size

	companion object {
		const val RECORD_SIZE = 16
	}
}
