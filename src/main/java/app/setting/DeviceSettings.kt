/*
 * Declares the accessors a device setting exposes: sampling, alarm thresholds and delays, boot and
 * setting times, label text and file names. It also declares the Record contract for stored boot
 * records and helper classes that wrap raw flag bytes or shorts. Each flag class copies its value
 * into a BitSet whose index 0 is the most significant bit, so for a byte index 7 is 0x01 and for a
 * short index 15 is 0x0001. Every flag getter returns true when its bit is clear, and value()
 * rebuilds the raw number from the BitSet after setters change it.
 */
package app.setting

import g.CachedRecord
import app.label.setting.LabelSettingRecycleImpl
import java.io.File
import java.util.BitSet
import java.util.Calendar
import java.util.UUID

interface DeviceSettings : ThSettingInterface {

    fun getSampleInterval(): Short
    fun getStopFlags(): StopFlags
    fun getAllOutTime(): Short
    fun setAllOutTime(time: Short)
    fun getAllowOverTTime(): Short
    fun getReportLanguage(): ReportFlags
    fun getLabelName(): String
    fun setLabelName(name: String?)
    fun getDelayTime(): Int
    fun getBootTimeFlags(): TimeFlags
    fun getWarningType(): BootFlags
    fun getAllowUnderHTime(): Short
    fun getMaxTemp(): Short
    fun getMinTemp(): Short
    fun getMaxHumidity(): Short
    fun getMinHumidity(): Short
    fun getAllowUnderTTime(): Short
    fun getBootBytes(): ByteArray
    fun getFileFlags(): FileFlags
    fun getLabelText(): String
    fun getChecksum(): Int
    fun getBootTime(): Calendar
    fun getSettingTime(): Calendar
    fun getSettingSize(): Int
    fun getLabelNickname(): String?
    fun getBootPath(): String

    // 当前配置ID
    fun getConfigId(): UUID
    fun setConfigId(uuid: UUID)

    //用户标签数据
    fun getAppendBytes(): ByteArray
    fun setAppendBytes(bytes: ByteArray)

    /**
     * Default no-op; with getMarkCount returning 0, an implementation that overrides neither keeps
     * no mark count.
     */
    override fun setMarkCount(markCount: Int) = Unit

    fun getMarkCount(): Int = 0

    /** The name of the file that keeps the samples recorded under this setting. */
    fun getDataFileName(): String = getLabelText()

    /** The name of the file an external reading of the same samples is kept in. */
    fun getExternalFileName(): String = getDataFileName() + ".ext"

    /**
     * In BootRecord, isNone, serialOrNull and isCurrent are derived from serial and startAddr, and
     * size adds the file length to startAddr.
     */
    interface Record {
        val bootTime: Calendar
        val file: File?
        val sn: Int
        val startAddr: Int
        val serial: Int
        val serialOrNull: Int?
        val size: Int
        val isValid: Boolean
        val isNone: Boolean
        val isCurrent: Boolean

        //标记点开机次数
        var markPoints: IntArray

        fun saveRecord(labelSetting: LabelSettingRecycleImpl, cached: CachedRecord?)
    }

    interface RecordSettings : ReportSettings {
        val records: List<Record>
    }

    interface SampleSettings : DeviceSettings {
        fun setMaxSample(sample: Int)
    }

    interface ReportSettings : DeviceSettings {
        fun getReportCFType(): ReportCfType
        fun setReportCFType(type: ReportCfType)

        fun getReportFlags(): DelayFlags
        fun getReportTimeZone(): Short
        fun setReportTimeZone(zone: Short)
        fun isOneOffLabel(): Boolean
        fun setOneOffLabel(oneOff: Boolean)
    }

    fun getWarningDelay(): Short
    fun setWarningDelay(delay: Short)
    fun getBootDelayTime(): Int // 延后开启时间
    fun setBootDelayTime(delay: Int)

    fun setAllowOverTTime(time: Short)
    fun setMinHumidity(humidity: Short)
    fun setMaxTemp(temp: Short)
    fun setMaxHumidity(humidity: Short)
    fun setAllowUnderHTime(time: Short)
    fun setDelayTime(time: Short)
    fun setMinTemp(temp: Short)
    fun setDelay(int: Int) // 延后开启时间
    fun setSampleInterval(interval: Short) // 采样间隔
    fun setAllowOverHTime(time: Short) // 累计超湿度上限时间
    fun setAllowUnderTTime(time: Short)

    fun getAllowOverHTime(): Short

    fun isReady(): Boolean
    fun isStopped(): Boolean

    /**
     * Codes are signed bytes: -2 is 0xFE, -3 is 0xFD and -5 is 0xFB, so match them against raw
     * Byte values, not unsigned Int readings.
     */
    enum class ReportCfType(val code: Byte) {
        REPORT_CENTIGRADE(-2),
        REPORT_FAHRENHEIT(-3),
        REPORT_CENTIGRADE_FAHRENHEIT_BOTH(-5);

        fun code(): Byte = code
    }

    /**
     * Uses the same signed-byte convention as ReportCfType.
     */
    enum class CacheMode(val code: Byte) { // 缓存模式
        SINGLE(-2),
        REUSABLE(-3);

        fun code(): Byte = code
    }

    // 报文语言类型标识
    class ReportFlags(bootProperty: Byte) {
        /**
         * Built once from the constructor byte; setters change it in place, so value() reflects
         * every change since construction.
         */
        private var bits: BitSet = setBits(bootProperty)

        companion object

        /**
         * 返回对应Byte
         */
        fun toByte(): Byte {
            // bits.size() is the BitSet's allocated capacity (64 here), not 8, but only indices
            // 0..7 are ever set, so only they add 1 shl (7 - i); the Short sum of up to 255 is
            // then narrowed, e.g. all bits set gives -1.
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (7 - i))).toShort()
                    }
                }
            }
            return byt.toByte()
        }

        /**
         * 获取摄尔修斯单位
         */
        fun isCentigrade(): Boolean {
            // Index 7 is the byte's lowest bit: a property of 0x01 gives false, 0xFE gives true.
            return !bits.get(7)
        }

        private fun setBits(property: Byte): BitSet {
            val bits = BitSet(8)
            for (i: Int in 0..7) {
                // property.toInt() sign-extends, but each mask picks one of bits 7..0, so the
                // upper bits never matter.
                bits.set(i, !(0.toByte() == (1 shl (7 - i) and property.toInt()).toByte()));
            }
            return bits
        }

        /**
         * setFahrenheit(true) clears 0x02 and sets 0x01; setFahrenheit(false) leaves exactly the
         * bits setCentigrade(true) does, since each writes both bits.
         */
        fun setFahrenheit(isEnable: Boolean) {
            bits.set(6, !isEnable)
            bits.set(7, isEnable)
        }

        fun setCentigrade(isEnable: Boolean) {
            bits.set(7, !isEnable)
            bits.set(6, isEnable)
        }

        // The same pair of bits names the report language where the byte holds it.
        val isChinese: Boolean
            get() = isCentigrade()

        /**
         * Writes the same bits as setCentigrade, so isChinese and isCentigrade always agree.
         */
        fun setChinese(isEnable: Boolean) = setCentigrade(isEnable)

        fun setEnglish(isEnable: Boolean) = setFahrenheit(isEnable)

        fun value(): Byte = toByte()
    }

    // 主动停止延迟开启标识
    class DelayFlags(bootProperty: Byte) {
        private var bits: BitSet = setBits(bootProperty)

        companion object

        /**
         * 返回对应Byte
         */
        fun toByte(): Byte {
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (7 - i))).toShort()
                    }
                }
            }
            return byt.toByte()
        }

        /**
         * 使能标识
         */
        fun isEnabled(): Boolean {
            // True when 0x01 is clear; setDelayed(true) clears it, so delaying makes this return
            // true.
            return !bits.get(7)
        }

        private fun setBits(property: Byte): BitSet {
            val bits = BitSet(8)
            for (i: Int in 0..7) {
                bits.set(i, !(0.toByte() == (1 shl (7 - i) and property.toInt()).toByte()));
            }
            return bits
        }

        fun setDelayed(isDelay: Boolean) {
            bits.set(7, !isDelay)
        }

        fun value(): Byte = toByte()
    }

    //启动标识和开机单位标识
    class TimeFlags(bootProperty: Short) {
        private var bits: BitSet = setBits(bootProperty)

        companion object

        /**
         * 返回对应Short
         */
        fun toShort(): Short {
            // Each step adds in Int and narrows to Short, so index 0 adds 32768 and wraps: a
            // property of -1 comes back as -1, and 0x0001 as 1.
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (15 - i))).toShort()
                    }
                }
            }
            return byt
        }

        /**
         * 绝对启动时间
         */
        fun isAbsolute(): Boolean {
            // Index 15 is 0x0001 and index 14 is 0x0002; setEnabled(true) clears 0x0001 so this
            // becomes true, and setDelayed(true) does the same for isRelative.
            return !bits.get(15)
        }

        /**
         * 相对启动时间
         */
        fun isRelative(): Boolean {
            return !bits.get(14)
        }

        private fun setBits(fileProperty: Short): BitSet {
            val bits = BitSet(16)
            for (i: Int in 0..15) {
                // Unlike the byte classes, the masked Int is compared with 0 directly; bits above
                // 15 of the sign-extended value are never masked in.
                bits.set(i, 0 != (1 shl (15 - i) and fileProperty.toInt()));
            }
            return bits
        }

        fun setDelayed(isDelay: Boolean) {
            bits.set(14, !isDelay)
        }

        fun setEnabled(isEnable: Boolean) {
            bits.set(15, !isEnable)
        }

        fun value(): Short = toShort()
    }

    // 上报停止标识
    class StopFlags(stopProperty: Short) {
        private var bits: BitSet =
            setBits(stopProperty)

        companion object

        /**
         * 返回对应Short
         */
        fun toShort(): Short {
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (15 - i))).toShort()
                    }
                }
            }
            return byt
        }

        /**
         * 结束上送
         */
        fun isHeld(): Boolean {
            // Reads 0x0001, the bit setStopped writes; setHeld writes 0x0004 (index 13), which no
            // getter here reads.
            return !bits.get(15)
        }

        /**
         * 停止上送
         */
        fun isPaused(): Boolean {
            // setPaused(true) clears 0x0002 and makes this true.
            return !bits.get(14)
        }

        private fun setBits(stopProperty: Short): BitSet {
            val bits = BitSet(16)
            for (i: Int in 0..15) {
                bits.set(i, 0 != (1 shl (15 - i) and stopProperty.toInt()));
            }
            return bits
        }

        fun setPaused(isEnable: Boolean) {
            bits.set(14, !isEnable)
        }

        fun setHeld(isEnable: Boolean) {
            bits.set(13, !isEnable)
        }

        fun setStopped(isEnable: Boolean) {
            bits.set(15, !isEnable)
        }

        fun value(): Short = toShort()
    }

    // 启动报警标识
    class BootFlags(bootProperty: Byte) {
        private var bits: BitSet = setBits(bootProperty)

        companion object

        /**
         * 返回对应Byte
         */
        fun toByte(): Byte {
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (7 - i))).toShort()
                    }
                }
            }
            return byt.toByte()
        }

        /**
         * Index 6 is 0x02; setDelay, setAccumulate and setMultiple all write it, so they cannot be
         * told apart afterwards.
         */
        fun isRetryAllowed(): Boolean {
            return !bits.get(6)
        }

        /**
         * 超量程
         */
        fun isOutOfRange(): Boolean {
            // Index 7 is 0x01, written by setEnabled and setSingle.
            return !bits.get(7)
        }

        private fun setBits(property: Byte): BitSet {
            val bits = BitSet(8)
            for (i: Int in 0..7) {
                bits.set(i, 0.toByte() != (1 shl (7 - i) and property.toInt()).toByte())
            }
            return bits
        }

        /**
         * Index 5 is 0x04; setOtherMode routes here, and no getter in this class reads it.
         */
        fun setAlarm(isAlarm: Boolean) {
            bits.set(5, !isAlarm)
        }

        fun setEnabled(isEnable: Boolean) {
            bits.set(7, !isEnable)
        }

        fun setDelay(isDelay: Boolean) {
            bits.set(6, !isDelay)
        }

        // Where the byte holds the warning type, the same bits name single, accumulated and other
        // warnings.
        fun isSingle(): Boolean = isOutOfRange()

        fun isAccumulate(): Boolean = isRetryAllowed()

        fun setSingle(isEnable: Boolean) = setEnabled(isEnable)

        fun setAccumulate(isEnable: Boolean) = setDelay(isEnable)

        fun setMultiple(isEnable: Boolean) = setDelay(isEnable)

        fun setOtherMode(isEnable: Boolean) = setAlarm(isEnable)

        fun value(): Byte = toByte()
    }

    class FileFlags(fileProperty: Short) {

        /**
         * The Short is widened to Int before masking; sign extension only affects bits above 15,
         * which are never read.
         */
        private var bits: BitSet = setBits(fileProperty.toInt())

        companion object

        /**
         * 返回对应Short
         */
        fun toShort(): Short {
            var byt: Short = 0
            bits.let {
                for (i in 0 until it.size()) {
                    if (it.get(i)) {
                        byt = (byt + (1 shl (15 - i))).toShort()
                    }
                }
            }
            return byt
        }

        /**
         * 保存最后文件
         */
        fun isFinal(): Boolean {
            // True only when both 0x0001 and 0x0002 are clear, that is when isTemp and isPermanent
            // both hold.
            return (!bits.get(15)) and (!bits.get(14))
        }

        /**
         * 短期文件
         */
        fun isTemp(): Boolean {
            return !bits.get(15)
        }

        /**
         * 永久文件
         */
        fun isPermanent(): Boolean {
            return !bits.get(14)
        }

        private fun setBits(fileProperty: Int): BitSet {
            val bits = BitSet(16)
            for (i: Int in 0..15) {
                bits.set(i, 0 != (1 shl (15 - i) and fileProperty));
            }
            return bits
        }

        /**
         * true clears 0x0001 and sets 0x0002, giving isTemp true and isPermanent and isFinal
         * false; false clears both, making all three true. Other bits are untouched.
         */
        fun setTempOnly(isTempOnly: Boolean) {
            if (isTempOnly) {
                bits.set(15, false)
                bits.set(14, true)
            } else {
                bits.set(15, false)
                bits.set(14, false)
            }
        }

        fun value(): Short = toShort()
    }
}
