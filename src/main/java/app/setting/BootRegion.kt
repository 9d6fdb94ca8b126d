package app.setting

/**
 * The boot region at the start of a label's memory: its type tag and the sensor calibration that
 * turns a raw reading into a value, value = (raw + paramB) * paramA, and back,
 * raw = value / paramA - paramB.
 */
interface BootRegion {
    /** The tag at the region's start that says what kind of label, or an unformatted region. */
    fun typeTag(): ByteArray?

    fun tempParamA(): Float
    fun tempParamB(): Float
    fun humidityParamA(): Float
    fun humidityParamB(): Float

    /** The storage mode byte that picks the page a USB label keeps its setting in. */
    fun getStorageMode(): Byte

    // The builders name the calibration by its range (scale) and offset.
    fun tempRange(): Float = tempParamA()
    fun tempOffset(): Float = tempParamB()
    fun humidityRange(): Float = humidityParamA()
    fun humidityOffset(): Float = humidityParamB()
    fun getTempScale(): Float = tempParamA()
    fun getTempOffset(): Float = tempParamB()
    fun getHumidityScale(): Float = humidityParamA()
    fun getHumidityOffset(): Float = humidityParamB()

    companion object {
        private val EMPTY_TAG = byteArrayOf(-1, -1, -1, -1)

        /** The tag of a region that was never formatted: erased memory. */
        fun referenceTag(): ByteArray = EMPTY_TAG.copyOf()
    }
}
