/*
 * Sampled temperature and humidity series. Temperatures default to Celsius and can be requested in
 * Fahrenheit. Humidity comes as Int or Float arrays, and every array may be null.
 */
package com.quadaria.label.driver.label

/**
 * 温湿度标签采集的温度、湿度数据接口
 */
interface ThValues {

    /**
     * 获取温度数据，精度取决于标签采集
     */
    fun getTempValues(type: Type = Type.CENTIGRADE): FloatArray?

    /**
     * 获取湿度数据，精度由配置决定。
     */
    fun getHumidityValues(): IntArray?

    fun getTempValueAmount(): Int

    fun getHumidityValueAmount(): Int

    fun isTempOnly(): Boolean

    fun getHumidityValuesF(): FloatArray?

    fun lastModified(): Long

    enum class Type {
        CENTIGRADE,
        FAHRENHEIT;
    }

    /**
     * 数据采集精准度
     */
    enum class Precision(val value: Int) {
        /**
         * value is the number of decimal places kept; for example, 21.31 with PRECISION_1F becomes
         * 21.3.
         */
        PRECISION_1F(1),
        PRECISION_2F(2);
    }

    companion object {

        const val TEMP_ONLY_STRUCTURE = 4
        const val TEMP_HUMIDITY_STRUCTURE = 4
    }
}
