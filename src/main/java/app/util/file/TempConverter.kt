/*
 * Rounds decoded temperature and humidity to the number of decimal digits that LabelDriver sets
 * for each of them.
 */
package app.util.file

import com.quadaria.label.driver.label.LabelDriver
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds decoded readings to the driver's precision (LabelDriver.tempPrecision, humPrecision).
 */
object TempConverter {
    fun tempFromRaw(value: Float): Float = round(value, LabelDriver.tempPrecision.value)

    fun humidityFromRaw(value: Float): Float = round(value, LabelDriver.humPrecision.value)

    /**
     * NaN and infinities pass through unchanged. Any other value is rounded from its shortest
     * decimal text, not from its binary value, so 21.35f at one digit rounds half up to 21.4.
     */
    private fun round(value: Float, digits: Int): Float =
        if (value.isNaN() || value.isInfinite()) value
        else BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP).toFloat()
}
