/*
 * Declares the contract each label hardware channel implements, with one channel type per
 * companion TYPE_ constant. The driver passes the application context to initContext, and lock
 * then binds the device to one label so that no other label can connect until unlock. The getters
 * for the status manager and setting readers declare LockException and ModeException, which ties
 * them to the lock and mode state. The writer getter declares neither. The mode, locked, timeout
 * and labelListener properties are mutable state shared by these calls.
 */
package com.quadaria.label.driver.label

import android.content.Context

/**
 * 温湿度标签硬件接口，提供不同接口的标签交互。
 */
interface Device {

    /**
     * 获取设备支持接入标签的通道方式
     */
    val channelType: String

    /**
     * 接口标识是否已经初始化
     */
    val isEnabled: Boolean

    /**
     * 生命周期，初始化硬件资源
     */
    fun initContext(context: Context)

    /**
     * Plain Int, so it can carry the MODE_ codes from the companion object, including the combined
     * status-manage values.
     */
    var mode: Int
    /**
     * 锁定硬件接口并与标签绑定，其他标签无法与硬件建立连接
     */
    @Throws(LockException::class)
    fun lock(label: Label, timeout: Long)

    /**
     * 释放接口
     */
    fun unlock()

    /**
     * 获取当前接口锁定使用的标签
     */
    var locked: Label?

    var timeout: Long

    // 接口对应的读取设置实例，需要由外部进行指定。
    var labelListener: LabelListener?

    /**
     * 获取标签状态管理器，进行状态指令交互
     */
    @Throws(LockException::class, ModeException::class)
    fun getLabelStatusManager(label: Label): LabelStatusManager

    companion object {

        /**
         * LabelDriver.init passes these strings to getDevice to reach each registered channel.
         */
        const val TYPE_NFC = "NFC"
        const val TYPE_BLE = "BLE"
        const val TYPE_USB = "USB"

        const val MODE_READ_ONLY = 0x15
        const val MODE_WRITE_ONLY = 0x16
        const val MODE_IDLE = 0x18

        /**
         * The base is 1 shl 12 = 4096, so the sub-modes are 4097, 4100, 4104 and 4112. All of them
         * sit far above the read, write and idle codes 0x15, 0x16 and 0x18 (21, 22 and 24).
         */
        const val MODE_STATUS_MANAGE = 1 shl 12
        /**
         * 启动标签
         */
        const val MODE_STATUS_MANAGE_BOOT = MODE_STATUS_MANAGE + 1
        /**
         * 获取当前工作状态,标签电量等
         */
        const val MODE_STATUS_MANAGE_LOAD_STATUS = MODE_STATUS_MANAGE + 4
        /**
         * 时钟校准
         */
        const val MODE_STATUS_MANAGE_TIME_SYNC = MODE_STATUS_MANAGE + 8
        /**
         * 读取当前时间内部时钟
         */
        const val MODE_STATUS_READ_CLOCK = MODE_STATUS_MANAGE + 16
    }

    /**
     * 获取标签数据读取管理器，进行标签数据读取[LabelSettingReader]
     */
    @Throws(LockException::class, ModeException::class)
    fun getLabelSettingReader(label: Label, readPassword: String): LabelSettingReader

    /**
     * It declares the same exceptions as getLabelSettingReader and also needs the read password,
     * but it returns the recyclable reader type.
     */
    @Throws(LockException::class, ModeException::class)
    fun getLabelSettingRecyclableReader(label: Label, readPassword: String): LabelSettingRecyclableReader

    /**
     * 获取标签数据写入管理器，进行标签数据写入
     */
    fun getLabelSettingWriter(label: Label, writePassword: String): LabelSettingWriter
}
