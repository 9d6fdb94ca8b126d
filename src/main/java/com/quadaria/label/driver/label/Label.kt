/*
 * Describes one temperature/humidity label: its identity through getId and getCid, its creation
 * and last-read times, and the setting and firmware info last obtained from it. It also covers the
 * battery voltage and state reported through LabelStatusManager, the read and write password
 * flags, and the mark-point positions in its data. The isBleLabel, isNfcLabel and isUsbLabel
 * checks tell callers which channel the label belongs to. getLabelSetting and getFirmwareInfo are
 * nullable, so callers must handle a label with neither available.
 */
package com.quadaria.label.driver.label

import android.net.Uri
import java.util.Calendar

/**
 * 温湿度标签接口，根据不同硬件接口，提供标签业务调用进行交互。
 */
interface Label {

    /**
     * 获取标签名
     */
    @Deprecated(message = "已不再生效此设置", replaceWith = ReplaceWith(expression = "[LabelSetting.getLabelNickname]"))
    fun getName(): String

    @Deprecated(message = "已不再生效此设置", replaceWith = ReplaceWith(expression = "[LabelSetting.Builder.setLabelName]"))
    fun setName(name: String)

    /**
     * 获取标签唯一序列ID
     */
    fun getId(): String

    /**
     * 一次标签生命周期的创建时间
     */
    fun getCreatedTime(): Calendar

    /**
     * 上次标签读数据的时间
     */
    fun getLabelLastReadTime(): Calendar

    /**
     * 获取标签设置
     */
    fun getLabelSetting(): LabelSetting?

    /**
     * 获取标签的通道唯一标识
     */
    fun getCid(): LabelIdentifier

    /**
     * Nullable, like getLabelSetting, so callers must handle a missing value.
     */
    fun getFirmwareInfo(): FirmwareInfo?
    /**
     * 获取标签硬件型号
     */
    fun getType(): Int

    /***
     * [LabelStatusManager]管理器标签状态回执，获取电池电压
     */
    fun getLastPower(): Float

    /***
     * 大版本号
     */
    fun getSdkLastType(): Int

    /**
     * 返回标签状态
     */
    fun getStatus(): Status

    fun getSize(): Int

    fun hasReadPassword(): Boolean

    fun hasWritePassword(): Boolean

    fun setReadPassword(password: String)

    fun setWritePassword(password: String)

    /**
     * 获取在数据中标记点的位置
     */
    fun getMarkPoints(): IntArray

    fun  getLabelUri():Uri

    /**
     * [LabelStatusManager]管理器标签状态机
     */
    enum class Status (val status: Int) {
        /**
         * Each state carries a raw status code. To turn a received code into a state, match it
         * against status; for example, 0xaa gives IDLE.
         */
        RECORDING(0x55),
        IDLE(0xaa),
        STOP(0xcc),
        READY(0x33);
    }

    /**
     * 是否是蓝牙标签
     */
    fun isBleLabel(): Boolean

    /**
     * 是否是NFC标签
     */
    fun isNfcLabel(): Boolean

    /**
     * 是否是USB标签
     */
    fun isUsbLabel(): Boolean

    fun isRecyclableLabel(): Boolean
    companion object {
        /**
         * These channel strings differ from Device.TYPE_NFC and Device.TYPE_BLE, so don't compare
         * values from the two sets.
         */
        const val CHANNEL_TYPE_NFC = "NTHS"

        const val CHANNEL_TYPE_BLE = "BTHS"

        @Deprecated(message = "已不再使用")
        const val TYPE_TH_LABEL = 1 // 温湿度标签
        @Deprecated(message = "已不再使用")
        const val TYPE_TONLY_LABEL = 2 // 单温标签
        @Deprecated(message = "已不再使用")
        const val TYPE_SOC_LABEL = 3

        const val TYPE_QUADARIA_TH_LABEL_URL_OLD = "http://www.vendor.example/app/vendor.apk"

        const val TYPE_QUADARIA_TH_LABEL_URL = "http://www.vendor.example"

    }
}
