/*
 * Serves temperature and humidity series decoded from a label's data file, which stores 4 bytes
 * per record. The constructor fixes whether humidity is available and copies the four calibration
 * parameters from the label's boot region. Each series getter returns its cached array while the
 * file length is unchanged and the weak reference still holds the array. Otherwise it reads the
 * whole file, decodes it through THDecoder and converts every value. A missing, empty or
 * unreadable file gives null for humidity, while readTemp returns an empty array.
 */
package app.label

import app.setting.BootRegion
import app.util.file.FileUtils
import app.util.file.TempConverter
import com.quadaria.label.driver.jni.THDecoder
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.ThValues
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * @see ThValues
 */
class FileThValues(label: Label, file: File?, isHumidity: Boolean) : ThValues {
    private val label: Label
    private val file: File?
    private val tempSensorOnly: Boolean
    private val hasHumidity: Boolean
    /**
     * Acts as the cache key. A decoded array is reused only while the file length matches this
     * value; a new length drops every cached array. Weak references let the garbage collector drop
     * the arrays, after which they are decoded again from the file.
     */
    private var lastFileLength: Long = 0
    /**
     * One slot per decoded form; Celsius and Fahrenheit are cached apart because each comes from
     * its own decode call.
     */
    private var tempC: WeakReference<FloatArray?>? = null
    private var tempF: WeakReference<FloatArray?>? = null
    private var humidity: WeakReference<IntArray?>? = null
    private var humidityF: WeakReference<FloatArray?>? = null
    /**
     * Copied once at construction, so later changes to the boot region are not seen.
     */
    private val humidityParamA: Float
    private val humidityParamB: Float
    private val tempParamB: Float
    private val tempParamA: Float

    init {
        this.label = label
        val firmwareInfo: FirmwareInfo? = label.getFirmwareInfo()
        // A null firmware info does not count as temperature-only, which leaves the caller's
        // isHumidity flag in charge.
        tempSensorOnly = firmwareInfo?.sensorType == FirmwareInfo.SensorType.TEMP
        // A temperature-only sensor never delivers humidity values
        hasHumidity = if (tempSensorOnly) false else isHumidity
        this.file = file
        // Starting at the current length means the first getter call finds the cache current but
        // the references empty, so it decodes.
        lastFileLength = if (file != null) file.length() else 0L
        // Throws ClassCastException for any Label that is not a BleLabel.
        val bootRegion: BootRegion = (label as BleLabel).settingMemory().bootRegion()
        humidityParamA = bootRegion.humidityParamA()
        humidityParamB = bootRegion.humidityParamB()
        tempParamB = bootRegion.tempParamB()
        tempParamA = bootRegion.tempParamA()
    }

    /**
     * @return humidity data or null if humidity is not supported or the data file can't be read
     */
    private fun readHumidityFloat(): FloatArray? {
        if (file != null && file.length() > 0 && !isTempOnly()) {
            try {
                val bytes: ByteArray? = FileUtils.readAllBytes(file)
                // The final 4 matches the divisor used by the value-amount getters.
                val decoded = THDecoder.get().decodeHumidity(bytes, humidityParamA, humidityParamB, 4)
                for (i in decoded.indices) {
                    decoded[i] = TempConverter.humidityFromRaw(decoded[i])
                }
                return decoded
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
        return null
    }

    private fun readHumidity(): IntArray? {
        if (file != null && file.length() > 0 && !isTempOnly()) {
            try {
                val bytes: ByteArray? = FileUtils.readAllBytes(file)
                // Returned as the decoder gives it, without the humidityFromRaw pass that
                // readHumidityFloat applies.
                return THDecoder.get().decodeHumidityInt(bytes, humidityParamA, humidityParamB, 4)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    override fun getHumidityValueAmount(): Int {
        // Counts whole 4-byte records, so a 41-byte file reports 10; a temperature-only setup
        // reports 0 without checking the file.
        return if (isTempOnly()) 0 else ((if (file != null) file.length() else 0L) / 4).toInt()
    }

    /**
     * @return null if humidity is not supported or the data file can't be read
     */
    @Synchronized
    override fun getHumidityValues(): IntArray? {
        // isCacheCurrent runs first, so a changed length clears every stale array before the
        // reference is checked.
        if (isCacheCurrent() && humidity?.get() != null) {
            return humidity?.get()
        }
        // A failed read stores a reference to null, so the next call reads the file again.
        humidity = WeakReference<IntArray?>(readHumidity())
        return humidity?.get()
    }

    /**
     * @return null if humidity is not supported or the data file can't be read
     */
    @Synchronized
    override fun getHumidityValuesF(): FloatArray? {
        if (isCacheCurrent() && humidityF?.get() != null) {
            return humidityF?.get()
        }
        humidityF = WeakReference<FloatArray?>(readHumidityFloat())
        return humidityF?.get()
    }

    override fun getTempValueAmount(): Int {
        return ((if (file != null) file.length() else 0L) / 4).toInt()
    }

    @Synchronized
    override fun getTempValues(type: ThValues.Type): FloatArray? {
        // Any type other than CENTIGRADE uses the Fahrenheit slot.
        if (type == ThValues.Type.CENTIGRADE) {
            if (!isCacheCurrent() || tempC?.get() == null) {
                tempC = WeakReference<FloatArray?>(readTemp(type))
            }
            return tempC?.get()
        } else {
            if (!isCacheCurrent() || tempF?.get() == null) {
                tempF = WeakReference<FloatArray?>(readTemp(type))
            }
            return tempF?.get()
        }
    }

    /** True while the file keeps the length the cached arrays were read at; a new length drops them all. */
    private fun isCacheCurrent(): Boolean {
        // A missing file counts as length 0, so a file that stays null keeps the cache current.
        val length = if (file != null) file.length() else 0L
        if (length == lastFileLength) return true
        tempC = null
        tempF = null
        humidity = null
        humidityF = null
        lastFileLength = length
        return false
    }

    override fun isTempOnly(): Boolean {
        return !hasHumidity
    }

    /**
     * Returns 0 when there is no file.
     */
    override fun lastModified(): Long {
        return if (file != null) file.lastModified() else 0L
    }

    private fun readTemp(type: ThValues.Type): FloatArray {
        if (file != null && file.length() > 0) {
            try {
                val bytes: ByteArray? = FileUtils.readAllBytes(file)
                val decoded: FloatArray = if (isTempOnly()) {
                    if (type == ThValues.Type.CENTIGRADE) {
                        THDecoder.get().decodeTemp(bytes, tempParamA, tempParamB, 4)
                    } else {
                        THDecoder.get().decodeTempFahrenheit(bytes, tempParamA, tempParamB, 4)
                    }
                } else if (type == ThValues.Type.CENTIGRADE) {
                    THDecoder.get().decodeTemp(bytes, tempParamA, tempParamB, 4)
                } else {
                    THDecoder.get().decodeTempFahrenheit(bytes, tempParamA, tempParamB, 4)
                }
                // Both scales pass through tempFromRaw, and the array is changed in place.
                for (i in decoded.indices) {
                    decoded[i] = TempConverter.tempFromRaw(decoded[i])
                }
                return decoded
            } catch (e: IOException) {
                e.printStackTrace()
                // An empty array rather than null, unlike the humidity readers.
                return FloatArray(0)
            }
        }
        return FloatArray(0)
    }
}
