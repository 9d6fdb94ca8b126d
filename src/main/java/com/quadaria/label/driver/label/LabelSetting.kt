/*
 * Defines the configuration a label records with as read-only getters: thresholds, sample
 * interval, boot and stop modes, warning rules and report options. Builder interfaces assemble
 * that configuration. BuilderNfc, BuilderBle, BuilderBleV2, BuilderUsb and BuilderBleRecycle
 * extend Builder with channel-specific setters. LabelSettingBle, LabelSettingUsb and
 * LabelSettingRecycle extend the setting with report time zone, temperature unit and reuse
 * history. A caller fills a builder through its setters and then calls build. LabelSettingFactory
 * chooses the concrete builder for each channel.
 */
package com.quadaria.label.driver.label

import java.io.File
import java.util.Calendar
import java.util.UUID

/**
 * 温湿度标签参数设置，标签业务重要接口，进行标签的参数设置，如设置温度阈值，采样间隔
 */
interface LabelSetting {

    /**
     * 数据结构类型
     */
    //0x00-温度 0x01-温湿度
    enum class THAttribute (val attr: Int) {
        TEMP(0),
        TEMP_HUMIDITY(1);
    }

    /**
     * 是否准备好
     */
    fun isReady():Boolean


    /**
     * LabelSettingReadEvent uses this to set its source label, so it must return the label this
     * setting belongs to.
     */
    fun getLabel(): Label

    fun getConfigId(): UUID?

    /**
     * 标签名，每个标签名应该不同，用于区别标签开启记录时设置的参数
     */
    fun getLabelNickname(): String?

    /**
     * 标签文本内容
     */
    fun getText(): String?

    /**
     * 采样间隔时间
     */
    fun getSampleInterval(): Short

    /**
     * 温湿度数据
     */
    fun getThValues(): ThValues?

    /**
     * 数据结构类型：单温或温湿度
     */
    fun getThAttribute(): THAttribute?

    /**
     * 温度预警上限
     */
    fun getMaxTemp(): Float

    /**
     * 温度预警下限
     */
    fun getMinTemp(): Float

    /**
     * 湿度预警上限
     */
    fun getMaxHumidity(): Float

    /**
     * 湿度预警下限
     */
    fun getMinHumidity(): Float

    /**
     * 传感器类型
     */
    fun getSensorType(): FirmwareInfo.SensorType

    /**
     * 预警延迟，触发阈值后，经过预警延迟，触发预警
     */
    fun getWarningDelay(): Short

    /**
     * 启动标签，考虑按键启动、延迟启动
     */
    fun getBootMode(): BootMode?

    /**
     * 延迟启动时间
     */
    fun getDelayTime(): Int

    @Deprecated("延迟启动API多余，没有实际用处，使用[Builder.setDelayTime]即可完成延迟记录仪工作的任务，记录仪生成PDF、生效都将不再应用此属性(Recorder V4.1)。")
    fun getBootDelayTime(): Int

    /**
     * 停止标签记录的方式
     */
    fun getStopMode(): StopMode?

    /**
     * 启动时间
     */
    fun getBootTime(): Calendar?

    @Deprecated(message = "与[getCreatedTime]含义相同")
    fun getSettingTime(): Calendar?

    fun getCreatedTime(): Calendar?

    /**
     * 预警方式：单次、累积、无报警，[WarningType]
     */
    fun getWarningType(): WarningType?

    /**
     * 汇报语言
     */
    fun getReportLanguage(): ReportLanguage?

    /**
     * 超出阈值时间，累计预警，累计超出上限时间
     */
    fun getAllowOverHTime(): Short

    /**
     * 超出设置阈值时间，累计预警，累计低于下限时间
     */
    fun getAllowUnderHTime(): Short

    /**
     * 超出阈值时间，累计预警，累计超出上限时间
     */
    fun getAllowOverTTime(): Short

    /**
     * 超出温度阈值时间，累计预警，累计低于下限时间
     */
    fun getAllowUnderTTime(): Short

    /**
     * 超出设置阈值时间，累计预警，累计超出阈值时间
     */
    fun getAllOutTime(): Short


    /**
     * Nullable. LabelSettingReadEvent takes its absolute path and asks again on each access while
     * the path is still null.
     */
    fun getFile(): File?

    /**
     * 最后一次记录数据的时间
     */
    fun getLastRecordTime(): Calendar?

    /**
     * 尾部附加信息内容
     */
    fun getAppendBytes(): ByteArray?

    interface BuilderNfc : Builder {

        @Deprecated("Since 1.3，延迟启动API多余，没有实际用处，使用[Builder.setDelayTime]即可完成延迟记录仪工作的任务。记录仪生成PDF、生效都将不在应用此属性(Recorder V4.1)。")
        @Throws(OutOfEffectException::class)
        fun setBootDelayTime(delay: Int)

        fun setMaxSample(maxSample: Int)
    }

    /**
     * LabelSettingFactory.bleBuilder returns this type. Here isKeepOn takes a Boolean and returns
     * nothing, so it sets the flag rather than reading it.
     */
    interface BuilderBle : Builder {

        fun isKeepOn(isOn: Boolean)

    }

    /**
     * LabelSettingFactory.bleBuilderV2 returns this type from the same builder class as
     * bleBuilder, with 2 instead of 1 as the third argument.
     */
    interface BuilderBleV2 : BuilderBle {

        @Deprecated("Since 1.3，延迟启动API多余，没有实际用处，使用[Builder.setDelayTime]即可完成延迟记录仪工作的任务。记录仪生成PDF、生效都将不在应用此属性(Recorder V4.1)。")
        @Throws(OutOfEffectException::class)
        fun setBootDelayTime(delay: Int)

        fun setReportTimeZone(timeZone: Short)

        /**
         * Of the two overloads, the Boolean one can choose only Celsius or not. The
         * ReportTempUnitType overload can also select CENTIGRADE_FAHRENHEIT_BOTH.
         */
        @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("setReportCFType"))
        fun setReportCFType(isCentigrade: Boolean)

        fun setReportCFType(type: ReportTempUnitType)

        fun setOneOffLabel(isOneOffLabel :Boolean)

    }

    /**
     * Unlike the BLE V2 variant, setReportTimeZone here declares OutOfEffectException, and
     * LabelSettingFactory.usbBuilder declares it as well.
     */
    interface BuilderUsb : Builder {

        @Throws(OutOfEffectException::class)
        fun setReportTimeZone(timeZone: Short)

        fun setReportCFType(type: ReportTempUnitType)

        fun setOneOffLabel(isOneOffLabel: Boolean)
    }
    /**
     * 重用标签的构建者
     */
    interface BuilderBleRecycle : BuilderBleV2

    /**
     * 重用标签的数据接口
     */
    interface LabelSettingRecycle : LabelSettingBle {

        /**
         * 标签记录历史
         */
        fun getRecords(): MutableList<Record>
    }

    /**
     * One recording session in a reusable label's history, returned in the mutable list from
     * LabelSettingRecycle.getRecords. Each record has its own boot time, end time, values and mark
     * points.
     */
    interface Record {
        /**
         * 序列号
         */
        fun getSn(): Int

        /**
         * 启动时间
         */
        fun getBootTime(): Calendar?

        /**
         * 上次记录时间，记录一段时间的截止时间
         */
        fun getLastRecordTime(): Calendar?

        /**
         * 数据温湿度
         */
        fun getThValues(): ThValues?

        /**
         * 指示标签数据是否已被覆盖
         */
        fun isCovered(): Boolean

        /**
         * 数据中标记点的位置
         */
        fun getMarkPoints(): IntArray
    }

    /**
     * Its getters mirror the BuilderBleV2 setters of the same names: time zone, temperature unit
     * type, keep-on and one-off.
     */
    interface LabelSettingBle : LabelSetting {

        /**
         * 输出时区
         */
        fun getReportTimeZone(): Short

        @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("[LabelSettingBle.reportCFType]"))
        fun isCentigrade(): Boolean

        fun getReportCFType(): LabelSetting.ReportTempUnitType

        fun isKeepOn(): Boolean

        fun isOneOffLabel(): Boolean
    }


    /**
     * Unlike LabelSettingBle, it has no isKeepOn getter and no deprecated isCentigrade.
     */
    interface LabelSettingUsb : LabelSetting {

        fun isOneOffLabel(): Boolean

        /**
         * 输出时区
         */
        fun getReportTimeZone(): Short

        /**
         * 汇报温度单位：[ReportTempUnitType.CENTIGRADE_ONLY]-仅摄氏度，[ReportTempUnitType.FAHRENHEIT_ONLY]-仅华氏度，[ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH]-摄氏度、华氏度
         */
        fun getReportCFType(): ReportTempUnitType
    }

    /**
     * 汇报语言
     */
    enum class ReportLanguage (val language: Int) {
        CHINESE(0),
        ENGLISH(1);
    }

    /**
     * 温度单位
     */
    enum class ReportTempUnitType (val type: Int) {
        CENTIGRADE_ONLY(0),     //仅摄氏度
        FAHRENHEIT_ONLY(1),     //仅华氏度
        CENTIGRADE_FAHRENHEIT_BOTH(2);  //摄氏度、华氏度
    }

    /**
     * 标签启动方式
     */
    enum class BootMode (val mode: Int) {
        /**
         * Builder.setBootMode takes two Booleans rather than this enum, so the builder
         * implementation decides how the Booleans map to BUTTON(0) or DELAY(1).
         */
        BUTTON(0),
        DELAY(1);
    }


    /**
     * 标签停止方式
     */
    enum class StopMode(val mode: Int) {
        /**
         * Builder.setStopMode has flags only for button, read and timer, so SOFT(3) cannot be
         * chosen through it.
         */
        BUTTON(0),
        READ(1),
        TIMER(2),
        SOFT(3);
    }

    /**
     * 超出预警温度的校验条件
     */
    enum class WarningType (val type: Int) {
        /**
         * The getAllow*Time and getAllOutTime limits are described as accumulated times, so they
         * belong with ACCUMULATE.
         */
        SINGLE(0),
        ACCUMULATE(1),
        NO_ALARM(2);
    }

    /**
     * Setters shared by every channel's builder. Channel sub-interfaces add their own options, and
     * build returns the finished LabelSetting.
     */
    interface Builder {
        /**
         * 设置标签启动方式
         */
        fun setBootMode(button: Boolean, delay: Boolean)

        /**
         * 设置标签延迟启动时间
         */
        fun setDelayTime(time: Int)

        /**
         * 设置标签停止方式
         */
        fun setStopMode(button: Boolean, read: Boolean, timer: Boolean)

        /**
         * 设置温湿度预警阈值
         */
        fun setTempUpperLower(maxTemp: Float, minTemp: Float)

        /**
         * Takes Int values, maximum first, while getMaxHumidity and getMinHumidity return Float.
         */
        fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int)

        /**
         * 设置配置名
         */
        fun setLabelName(name: String)

        /**
         * 设置单温模式
         */
        fun setTempOnly(tempOnly: Boolean)

        /**
         * 设置标签采样间隔
         */
        fun setSampleInterval(interval: Short)

        /**
         * 设置延迟预警时间
         */
        fun setWarningDelay(delay: Short)

        /**
         * Declares OutOfEffectException. The stored bytes are read back through getAppendBytes.
         */
        @Throws(OutOfEffectException::class)
        fun setAppendBytes(bytes: ByteArray)

        /**
         * 设置温度累计超上限时间
         */
        fun setAllowOverTTime(tTime: Short)

        fun setAllowUnderTTime(tTime: Short)

        /**
         * 设置湿度报警时限
         */
        fun setAllowOverHTime(hTime: Short)

        /**
         * 设置湿度报警时限
         */
        fun setAllowUnderHTime(hTime: Short)

        fun setAllOutTime(time: Short)

        fun setConfigId(uuid: UUID)

        /**
         * 设置预警方式
         */
        fun setWarningType(type: WarningType)

        /**
         * 标签汇报语言设置
         */
        fun reportLanguage(language: ReportLanguage)

        fun build(): LabelSetting
    }
}
